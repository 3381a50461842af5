/*
 * Reports the package name of the app that installed this one, choosing the platform lookup by API
 * level. A null result means no installer is recorded, and any failure, such as an unknown
 * package, is rethrown wrapped.
 */
package com.fenvorio.fraudsdk.detection

import android.content.Context
import android.os.Build

internal class InstallerFetcher {

    // capture Installer
    fun getInstallerPackage(context: Context): String?{
        try {
            // Above API 29 the installer's package name comes from the install-source info.
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val info = context.packageManager.getInstallSourceInfo(context.packageName);
                info.installingPackageName;
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName);
            }
        }catch (e: Exception){
            throw Exception(e)
        }
    }
}
