/*
 * Reports an SDK failure to an error endpoint and keeps at most one undelivered report in private
 * SharedPreferences for a retry. sendReport posts the fields as JSON. If anything in it throws,
 * persistFailure stores them under one key and overwrites any earlier entry. restoreFailure loads
 * that entry into the fields and resends it, and a successful resend clears it.
 */
package com.fenvorio.fraudsdk.Logger

import android.content.Context
import android.content.SharedPreferences
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.EnvironmentProperties
import com.fenvorio.fraudsdk.helpers.DigestUtil
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.google.gson.GsonBuilder

class ErrorReporter(appContext: Context, lastCalculatedData: String?, error: String?, requestId: String?) {
    private val context                       = appContext
    private var lastCalculatedData            = lastCalculatedData
    private var error                         = error
    private val preferenceName: String        = "FD_ERROR_PRERENCE_KEY"
    private val dataKey: String               = "FD_ERROR_PREFERENCE_DATA"
    private val sharedPreference              = appContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    /**
     * Set once at construction. restoreFailure leaves it unchanged, so any report this instance
     * sends carries this time.
     */
    private var timestamp: String             = System.currentTimeMillis().toString()
    /**
     * Uses a fresh random id when none is given or when it equals BOOL_STATUS.UNKNOWN as a string,
     * so a new report always carries an id.
     */
    private var requestId: String             = if (requestId != null && requestId != BOOL_STATUS.UNKNOWN.toString()) requestId else DigestUtil.randomAlphanumeric()


    private fun toJson(failedData: WORKER_FAILED_DATA_TYPE?): String {
        return if(failedData != null) {
            val gson = GsonBuilder().serializeNulls().create()
            gson.toJson(failedData)
        } else "No Data"
    }

    private fun fromJson(json: String?): WORKER_FAILED_DATA_TYPE? {
        return if (json != null) {
            val gson = GsonBuilder().serializeNulls().create()
            gson.fromJson(json, WORKER_FAILED_DATA_TYPE::class.java)
        }else null
    }

    private fun loadStoredFailure() : WORKER_FAILED_DATA_TYPE?{
        val sharedString: String? = this.sharedPreference.getString(this.dataKey, null)
        // Gives null when the key is absent, when clearStored left the text "null", or when
        // parsing gives null.
        if(sharedString != "null" && sharedString != null){
            val failedData: WORKER_FAILED_DATA_TYPE? = fromJson(sharedString)
            if(failedData != null) return failedData
        }
        return null
    }

    private fun storeFailure(data: WORKER_FAILED_DATA_TYPE?){
        // a null entry is stored as "null", which loadStoredFailure treats as nothing stored
        val gson = GsonBuilder().serializeNulls().create()
        val str = gson.toJson(data)
        val editor: SharedPreferences.Editor = sharedPreference.edit()
        editor.putString(dataKey, str)
        // commit writes synchronously, so the entry is saved before storeFailure returns.
        editor.commit()
    }

    fun persistFailure(){
        val data: WORKER_FAILED_DATA_TYPE = WORKER_FAILED_DATA_TYPE(this.lastCalculatedData, this.error, this.requestId, this.timestamp)
        storeFailure(data)
    }

    fun restoreFailure(build_env: String) {
        val data: WORKER_FAILED_DATA_TYPE? = loadStoredFailure()
        if(data != null){
            this.lastCalculatedData = data.lastCalculatedData
            this.error  = data.error
            this.requestId = data.requestId.toString()
            // isFromFD is false here, so a successful send clears the entry and a throw stores it
            // again.
            sendReport(false, build_env)
        }

    }

    fun clearStored(){
        storeFailure(null)
    }

    fun sendReport(isFromFD : Boolean?, build_env: String){
        try{
            val baseurl = EnvironmentProperties(context, build_env).getProperty("baseurl")
            val errorPath = EnvironmentProperties(context, build_env).getProperty("errorpath")
            val accessKey = EnvironmentProperties(context, build_env).getProperty("accessKey")
            // A missing property reaches the catch before any request is made, so the report is
            // stored for later.
            if(baseurl == null || errorPath == null || accessKey == null) throw Exception("FD system properties not set properly")
            val errorUrl = baseurl+errorPath
            val workerFailedDataType = WORKER_FAILED_DATA_TYPE(this.lastCalculatedData, this.error, this.requestId, this.timestamp)
            HttpRequestHandler().postJson(errorUrl, toJson(workerFailedDataType), requestId, accessKey)
            // With isFromFD true, a successful send leaves any stored failure in place. False or
            // null clears it.
            if(isFromFD != true) clearStored()
        }
        catch (exception:Exception){
            persistFailure()
        }
    }

}
