/*
 * Gathers a snapshot of device identifiers and build properties into one DEVICE_DETAIL_TYPE. The
 * IMEI and the Android ID are each wrapped in an FD_SUB_DATA_DETAIL_TYPE that holds either a
 * result or an error message, then serialised to JSON with nulls kept. The remaining values come
 * straight from Build constants.
 */
package com.fenvorio.fraudsdk.detection

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE
import com.fenvorio.fraudsdk.FD_SUB_DATA_DETAIL_TYPE

class DeviceDetailProvider(private val context: Context) {

    @SuppressLint("HardwareIds")
    fun getDeviceDetail(): DEVICE_DETAIL_TYPE {
        val devicesInfoImei = FD_SUB_DATA_DETAIL_TYPE<String>()
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && telephonyManager != null) {
                // The permission is checked before asking for the IMEI, so a missing grant is
                // reported as an error string rather than thrown.
                if (context.packageManager.checkPermission(
                        Manifest.permission.READ_PHONE_STATE,
                        context.packageName
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        devicesInfoImei.result = telephonyManager.getImei()
                    } else {
                        devicesInfoImei.error = "Can't access IMEI number"
                    }
                } else {
                    devicesInfoImei.error = "Has no permission for READ_PHONE_STATE"
                }
            }
        } catch (e: Exception) {
            // Any failure, such as a refused system-service call, is stored as text, so the
            // snapshot is still built.
            devicesInfoImei.error = e.toString()
        }
        // serializeNulls keeps the result and error keys in the JSON even when they are unset.
        val gson = com.google.gson.GsonBuilder().serializeNulls().create()
        val imeiJson = gson.toJson(devicesInfoImei)


        val androidId = FD_SUB_DATA_DETAIL_TYPE<String>()
        try {
            androidId.result = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            // A failed lookup is recorded as the error text instead of aborting the snapshot.
            androidId.error = e.toString()
        }

        val androidIdJson = gson.toJson(androidId)

        // A failure reading the serial leaves it null instead of stopping the whole snapshot, and
        // the SDK level below is handled the same way.
        var serial: String? = null
        try {
            serial = Build.SERIAL
        }catch(e: Exception){

        }

        var sdk_int: String? = null
        try {
            sdk_int = Build.VERSION.SDK_INT.toString()
        }catch(e: Exception){

        }
        try {
            return DEVICE_DETAIL_TYPE(
                serial,
                Build.MODEL,
                Build.ID,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.TYPE,
                Build.USER,
                Build.VERSION_CODES.BASE,
                Build.VERSION.INCREMENTAL,
                sdk_int,
                Build.BOARD,
                Build.HOST,
                Build.FINGERPRINT,
                Build.VERSION.CODENAME,
                androidIdJson,
                imeiJson
            )
        }catch(e: Exception){
            // Any failure while building the result is rethrown wrapped in a plain Exception.
            throw Exception(e)
        }
    }
}
