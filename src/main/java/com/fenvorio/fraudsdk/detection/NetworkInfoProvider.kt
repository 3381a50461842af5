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
        val sm: SecurityManager? = System.getSecurityManager()
        var result = false;
        val perm = NetPermission("getNetworkInformation")

        if (sm != null) {
            try {
                sm.checkPermission(perm)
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
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            val objNetwork = FD_SUB_DATA_DETAIL_TYPE<String?>()
            // Starts empty so the byte loop can append. With no usable wlan0 the result stays an
            // empty string.
            objNetwork.result = ""

            val hasPermission = hasNetworkInfoPermission()
            // Only wlan0 supplies a MAC, and the loop stops once it is read. An error set by
            // interfaces seen earlier remains in the output.
            for (nif in all) {

                if (nif.getName().equals(
                        "wlan0",
                        ignoreCase = true
                    ) && nif.hardwareAddress != null
                ) {
                    val macBytes = nif.hardwareAddress

                    val len = macBytes.size
                    for (i in 0 until len) {
                        // Each byte becomes two uppercase hex digits, colon-separated. For example,
                        // six bytes give "0A:1B:2C:3D:4E:5F".
                        var s: String = java.lang.Integer.toHexString(macBytes[i].toInt() and 0xFF)
                        if (s.length == 1) {
                            s = "0$s"
                        }
                        objNetwork.result = objNetwork.result.toString() + s.uppercase(Locale.getDefault()) + if (i < len - 1) ":" else ""
                    }

                    break
                } else {
                    if (nif.hardwareAddress == null) {
                        objNetwork.error = "Does not have rights to access hardware"
                    } else if (hasPermission == false) {
                        objNetwork.error = "Does not have sufficient permissions"
                    } else if (hasPermission == null) {
                        objNetwork.error = "Does not set security manager"
                    }
                }
            }
            val gson = com.google.gson.GsonBuilder().serializeNulls().create()
            return gson.toJson(objNetwork)

        }catch (e: Exception){
            throw Exception(e)
        }
    }
}
