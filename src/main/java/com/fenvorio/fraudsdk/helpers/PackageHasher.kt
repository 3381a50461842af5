/*
 * Fingerprints the installed applications by hashing the string form of their package-name list
 * with DigestUtil.hash. It compares that fingerprint with the allPackagesHash stored in an
 * FD_DATA_TYPE to tell whether the installed set changed.
 */
package com.fenvorio.fraudsdk.helpers

import android.content.Context
import android.content.pm.PackageManager

import com.fenvorio.fraudsdk.FD_DATA_TYPE

class PackageHasher {

    companion object{

        @Throws(Exception::class)
        fun computePackagesHash(context: Context): String? {
            val packageManager = context.packageManager
            val packages = packageManager
                .getInstalledApplications(PackageManager.GET_META_DATA)
                .map { applicationInfo ->
                    return@map applicationInfo.packageName
                }
            // The hash covers the list's bracketed text, such as "[a.b, c.d]". The order returned
            // by PackageManager therefore changes the result.
            return packages.toString().toByteArray(Charsets.UTF_8).let {
                DigestUtil.hash(it)
            }
        }

        @Throws(Exception::class)
        fun hasPackagesChanged(context: Context, currentFdData: FD_DATA_TYPE): Boolean {
            val currentPackageFingerprint = computePackagesHash(context)
            if (currentPackageFingerprint != null && currentFdData.allPackagesHash != null) {
                return currentFdData.allPackagesHash != currentPackageFingerprint

            }
            // With no stored hash to compare against, the packages are reported as unchanged.
            return false
        }
    }
}
