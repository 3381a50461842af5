/*
 * Copies seven Build properties into an EMULATOR_PARAMETERS_TYPE: fingerprint, manufacturer,
 * product, brand, model, host and device. Any failure is rethrown wrapped in a plain Exception.
 */
package com.fenvorio.fraudsdk.detection

import android.os.Build
import com.fenvorio.fraudsdk.EMULATOR_PARAMETERS_TYPE

internal class EmulatorParamsFetcher {
    fun fetch(): EMULATOR_PARAMETERS_TYPE{
        try {
            return EMULATOR_PARAMETERS_TYPE(
                Build.FINGERPRINT,
                Build.MANUFACTURER,
                Build.PRODUCT,
                Build.BRAND,
                Build.MODEL,
                Build.HOST,
                Build.DEVICE
            )
        }catch (e: Exception){
            throw Exception(e)
        }
    }
}
