package com.fenvorio.fraudsdk.detection

import android.content.Context
import android.os.Build

internal class InstallerFetcher {

    // capture Installer
    fun getInstallerPackage(context: Context): String?{
        try {
            // Above API 29 the install-source info object is stringified, so its format differs
            // from the plain package name returned below.
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val info = context.packageManager.getInstallSourceInfo(context.packageName);
                info.toString();
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName);
            }
        }catch (e: Exception){
            throw Exception(e)
        }
    }
}
