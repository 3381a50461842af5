package com.zalmeza.android.fingerprint

import android.content.Context

object FingerprinterFactory {
    /**
     * Keeps only the application context, so the fingerprinter never holds an activity.
     */
    @JvmStatic
    fun create(context: Context, configuration: Configuration): Fingerprinter {
        return Fingerprinter(context.applicationContext ?: context, configuration)
    }
}
