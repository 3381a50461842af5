/*
 * Turns the callback-based fingerprinting library into a suspend function. It asks for the device
 * ID, then asks for the fingerprint inside that callback, and resumes the coroutine with both
 * values. The two fields keep the latest results on the instance.
 */
package com.fenvorio.fraudsdk.detection

import android.content.Context
import com.zalmeza.android.fingerprint.Configuration
import com.zalmeza.android.fingerprint.FingerprinterFactory
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeviceFingerprintProvider(
    private val context: Context
) {
    private var fingerprint: String? = null
    private var deviceId: String? = null

    suspend fun getFingerprint(): DEVICE_FINGERPRINT_TYPE = suspendCoroutine { continuation ->
        val fingerprinter = FingerprinterFactory.create(context, Configuration(version = 3))
        fingerprinter.getDeviceId { deviceIdResult ->
            deviceId = deviceIdResult.deviceId
            fingerprinter.getFingerprint { fingerprintResult ->
                fingerprint = fingerprintResult.fingerprint
                continuation.resume(DEVICE_FINGERPRINT_TYPE(fingerprint, deviceId))
            }
        }
    }
}
