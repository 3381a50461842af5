/*
 * Collects the device MAC address in background work and returns it inside a JSON-encoded
 * NETWORK_DETAILS_TYPE under "networkDetails". A thrown error instead goes under
 * "networkDetailsError" and still counts as success.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.NETWORK_DETAILS_TYPE
import com.fenvorio.fraudsdk.detection.NetworkInfoProvider
import com.google.gson.GsonBuilder

class NetworkDetailWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val context: Context = appContext

    override fun doWork(): Result {
        return try {
            val macAddress = NetworkInfoProvider(context).getMacAddress()
            // Only the third field comes from the provider. The first is always UNKNOWN and the
            // second always null, and serializeNulls keeps that null in the JSON.
            val result = NETWORK_DETAILS_TYPE(BOOL_STATUS.UNKNOWN, null, macAddress)
            val data = workDataOf("networkDetails" to GsonBuilder().serializeNulls().create().toJson(result))
            Result.success(data)
        } catch (e: Throwable) {
            val data = workDataOf("networkDetailsError" to e.toString())
            Result.success(data)
        }
    }
}
