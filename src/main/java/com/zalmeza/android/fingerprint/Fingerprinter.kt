/*
 * Produces two device identifiers and passes each to a listener before the call returns. The first
 * is the Android ID as stored, and the second a SHA-256 hash over build, OS and locale properties.
 * The constructor is internal, so instances come from FingerprinterFactory.
 */
package com.zalmeza.android.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.zalmeza.android.fingerprint.safe.runSafely
import java.security.MessageDigest

class DeviceIdResult(val deviceId: String)

class FingerprintResult(val fingerprint: String)

/**
 * Answers each call through its listener, on the calling thread. A read that fails counts as empty.
 */
class Fingerprinter internal constructor(
    private val context: Context,
    private val configuration: Configuration
) {

    @SuppressLint("HardwareIds")
    fun getDeviceId(listener: (DeviceIdResult) -> Unit) {
        // On API 26 and up, the Android ID differs per app-signing key, user and device.
        val androidId = runSafely({
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }, null)
        // A null ID becomes the empty string, so the listener always receives a string.
        listener(DeviceIdResult(androidId ?: ""))
    }

    /**
     * SHA-256 (hex) of the configuration version and the device and OS properties, in a fixed order.
     */
    fun getFingerprint(listener: (FingerprintResult) -> Unit) {
        // The version tag and the order of the signals both feed the hash. Reordering, adding a
        // signal or bumping the version changes every device's fingerprint.
        val signals = listOf(
            "v" + configuration.version,
            runSafely({ Build.MANUFACTURER }, ""),
            runSafely({ Build.MODEL }, ""),
            runSafely({ Build.BRAND }, ""),
            runSafely({ Build.DEVICE }, ""),
            runSafely({ Build.PRODUCT }, ""),
            runSafely({ Build.HARDWARE }, ""),
            runSafely({ Build.BOARD }, ""),
            runSafely({ Build.SUPPORTED_ABIS.joinToString(",") }, ""),
            runSafely({ Build.FINGERPRINT }, ""),
            runSafely({ Build.VERSION.RELEASE }, ""),
            runSafely({ Build.VERSION.SDK_INT.toString() }, ""),
            runSafely({ Build.VERSION.SECURITY_PATCH }, ""),
            runSafely({ context.resources.configuration.locales.toLanguageTags() }, "")
        )
        // Joined with "|", so an empty signal keeps its place: a blank BRAND between "a" and "b"
        // gives "a||b", not "a|b".
        val digest = MessageDigest.getInstance("SHA-256").digest(signals.joinToString("|").toByteArray(Charsets.UTF_8))
        // Lower-case hex with two digits per byte gives 64 characters for SHA-256's 32 bytes.
        listener(FingerprintResult(digest.joinToString("") { "%02x".format(it) }))
    }
}
