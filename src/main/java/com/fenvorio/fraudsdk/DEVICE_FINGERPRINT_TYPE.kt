/*
 * Pairs a device fingerprint string with a device ID, both nullable.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class DEVICE_FINGERPRINT_TYPE(
        var fingerprint:String? =null,
        var deviceId: String? =null,
)
