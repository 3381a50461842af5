/*
 * Wraps the application context and exposes two native validation entry points implemented in the
 * fraudsdk library. The companion object loads that library when the class is first initialised,
 * before any external call can run.
 */
package com.fenvorio.fraudsdk.StoreLoader

import android.content.Context
import android.content.ContextWrapper

class Store(appContext: Context) : ContextWrapper(appContext)    {

    private var context : Context;

    init {
        this.context = appContext
    }

    // native APK validation
    external fun startAPKvalidation(appContext: String?,  sdkVarientNm: String?,  sdkVersion: String?,  apiKey: String?, timstamp: String?,  norc: String?): Any

    // native SDK validation
    external fun startSDKvalidation(packgNm: String?,  sdkVarientNm: String?,  sdkVersion: String?, apiKey: String?, timstamp: String?,  norc: String?): Any

    companion object {
        // Load the native library
        init {
            // Without this load, either external function fails with UnsatisfiedLinkError.
            System.loadLibrary("fraudsdk")
        }
    }
}
