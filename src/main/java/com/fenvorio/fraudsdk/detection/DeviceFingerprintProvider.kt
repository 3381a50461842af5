package com.fenvorio.fraudsdk.detection

import android.content.Context
import com.zalmeza.android.fingerprint.c_2
import com.zalmeza.android.fingerprint.g_2
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeviceFingerprintProvider(
    private val context: Context
) {
    private var visitorId: String? = null
    private var fingerprintId: String? = null

    /**
     * Resumes only after both callbacks finish, the second nested in the first. If either never
     * calls back, the caller stays suspended.
     */
    suspend fun getFingerprint(): DEVICE_FINGERPRINT_TYPE = suspendCoroutine { continuation ->
        val fpjsClient = g_2.w(context, c_2(3))
        fpjsClient.a { visitorIdResult ->
            fingerprintId = visitorIdResult.a()
            fpjsClient.b { fingerprintResult ->
                visitorId = fingerprintResult.a()
                continuation.resume(DEVICE_FINGERPRINT_TYPE(fingerprintId, visitorId))
            }
        }
    }
}
