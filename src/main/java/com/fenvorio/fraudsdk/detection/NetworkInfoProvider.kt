/*
 * Reads the Wi-Fi card's hardware address and reports it as JSON holding either the
 * colon-separated MAC or an error message. getMacAddress walks every network interface and formats
 * the first one named wlan0 that has a hardware address. For interfaces that do not match, it uses
 * hasNetworkInfoPermission to record why no address was taken.
 */
package com.fenvorio.fraudsdk.detection

import android.content.Context
import android.net.ConnectivityManager
import com.fenvorio.fraudsdk.FD_SUB_DATA_DETAIL_TYPE
import java.net.NetPermission
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class NetworkInfoProvider(
    context: Context
) {
    private var connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // checks the getNetworkInformation permission
    fun hasNetworkInfoPermission(): Boolean? {
        // Returns null when no security manager is installed. Otherwise it returns true when the
        // manager grants getNetworkInformation and false when it throws SecurityException.
        val securityManager: SecurityManager? = System.getSecurityManager()
        var result = false;
        val permission = NetPermission("getNetworkInformation")

        if (securityManager != null) {
            try {
                securityManager.checkPermission(permission)
                result = true
            } catch (e: SecurityException) {
            }
            return result
        }
        return null // there is no security manager
    }

    // MAC address of wifi card
    fun getMacAddress(): String? {
        try {
            val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            val macAddress = FD_SUB_DATA_DETAIL_TYPE<String?>()
            // Starting from an empty string lets the loop append to result. If no wlan0 interface
            // matches, the JSON carries an empty result.
            macAddress.result = ""

            val hasPermission = hasNetworkInfoPermission()
            for (networkInterface in networkInterfaces) {

                // A hardware address is looked up on each interface separately, and it is null for
                // interfaces that have none, such as loopback.
                if (networkInterface.getName().equals(
                        "wlan0",
                        ignoreCase = true
                    ) && networkInterface.hardwareAddress != null
                ) {
                    val macBytes = networkInterface.hardwareAddress

                    val len = macBytes.size
                    for (i in 0 until len) {
                        // Each byte becomes two uppercase hex digits, colon-separated. For example,
                        // six bytes give "0A:1B:2C:3D:4E:5F".
                        var hex: String = java.lang.Integer.toHexString(macBytes[i].toInt() and 0xFF)
                        if (hex.length == 1) {
                            hex = "0$hex"
                        }
                        macAddress.result = macAddress.result.toString() + hex.uppercase(Locale.getDefault()) + if (i < len - 1) ":" else ""
                    }

                    // Only the first matching wlan0 interface is formatted.
                    break
                } else {
                    // Each non-matching interface may overwrite the error, so only the last reason
                    // remains. A later wlan0 match does not clear it, so the JSON can hold both a
                    // result and an error.
                    if (networkInterface.hardwareAddress == null) {
                        macAddress.error = "Does not have rights to access hardware"
                    } else if (hasPermission == false) {
                        macAddress.error = "Does not have sufficient permissions"
                    } else if (hasPermission == null) {
                        macAddress.error = "Does not set security manager"
                    }
                }
            }
            val gson = com.google.gson.GsonBuilder().serializeNulls().create()
            return gson.toJson(macAddress)

        }catch (e: Exception){
            throw Exception(e)
        }
    }
}
