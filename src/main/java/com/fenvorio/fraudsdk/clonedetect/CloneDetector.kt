package com.fenvorio.fraudsdk.clonedetect

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

class CloneDetector(private val shouldReturnAtFirstOccurrence: Boolean) {

    private val TAG = CloneDetector::class.java.name

    /**
     * Returns true when the decoded key is null or its value in the app's own meta-data is
     * non-empty, adding the key to classes in the second case; a failure while reading the bundle
     * returns false.
     */
    private fun detectRogueMetaData(
        context: Context,
        classes: MutableList<String>,
    ): Boolean {
        var detected = false
        var applicationInfo: ApplicationInfo
        val packageManager = context.packageManager
        val packageToCheck = context.packageName
        var metaData: Bundle
        var rogueMetaData = ""
        var metaDataKey: String?
        try {
            applicationInfo = packageManager.getApplicationInfo(packageToCheck, PackageManager.GET_META_DATA)
            // An app with no meta-data gives a null bundle here; assigning it to the non-null
            // Bundle throws, so the catch returns false.
            metaData = applicationInfo.metaData
            metaDataKey = ObfuscatedStrings.decodeWith(
                ObfuscatedStrings.buildThirdKey(context = context),
                "1235"
            )
        } catch (e: Exception) {
            Log.e(TAG,"Error in getting metadata")
            return false
        }
        // A key that cannot be decoded counts as a detection
        if (metaDataKey == null) return true

        try {
            // Get a value by specifying a key
            rogueMetaData = metaData.getString(metaDataKey)?: "";
        } catch (e: Exception) {
            Log.e(TAG,"Error in getting metadata")
            return false
        }
        if(rogueMetaData != "" && !"".equals(rogueMetaData)) {
            try {
                classes.add(metaDataKey)
            } catch (e: java.lang.Exception) {
                Log.e(TAG,"Error in getting metadata")
                return true
            }
            detected = true
            if (shouldReturnAtFirstOccurrence) return true
        }
        return detected
    }

    /**
     * Loads each decoded name and records every one that exists; with the flag set it stops after
     * the first.
     */
    private fun detectRogueClass(
        detectedClasses: MutableList<String>,
        context: Context,
    ): Boolean {
        var found = false
        val key1 = ObfuscatedStrings.buildFirstKey(context)
        val key2 = ObfuscatedStrings.buildSecondKey(context)
        // decode returns null only for null input and both keys are non-null, so these casts hold.
        val roguePackageNames = listOf<String>(
            ObfuscatedStrings.decodeWith(key1,"1234") as String,
            ObfuscatedStrings.decodeWith(key2,"1234") as String,
        )
        for (detectedPackage in roguePackageNames) {

            if (classExists(detectedPackage)) {
                detectedClasses.add(detectedPackage)
                if (shouldReturnAtFirstOccurrence) return true
                else found = true
            }
        }
        return found
    }

    private fun classExists(className: String): Boolean {
        return try {
            // forName also runs the static initializer of a class it finds; a
            // ClassNotFoundException gives false.
            Class.forName(className)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun detect(ctx: Context): DetectionResult {
        val detectionResult = DetectionResult()
        val classes = mutableListOf<String>()
        val hasRogueClasses = detectRogueClass(classes, ctx)
        if (hasRogueClasses) {
            // The list prints in brackets, so a hit on a.b.C gives "RougeClasses :[a.b.C]".
            detectionResult.addReason("RougeClasses :" + classes)
            detectionResult.detected = true
            if (shouldReturnAtFirstOccurrence) return detectionResult
        }

        val classMetaData = mutableListOf<String>()
        val hasRogueMetaData = detectRogueMetaData(ctx, classMetaData)

        if (hasRogueMetaData) {
            detectionResult.detected = true
            detectionResult.addReason("RougeElements :" + classMetaData)
        }

        // detected starts as null, so this turns the no-hit case into an explicit false.
        if (detectionResult.detected != true) {
            detectionResult.detected = false
        }
        return detectionResult
    }
}
