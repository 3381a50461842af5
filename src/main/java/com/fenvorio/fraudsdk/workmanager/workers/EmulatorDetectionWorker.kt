/*
 * Runs the emulator check off the main thread and returns its outcome as WorkManager output data:
 * a JSON string under "isEmulator", or the exception text under "isEmulatorError".
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.detection.EmulatorParamsFetcher
import com.google.gson.GsonBuilder

class EmulatorDetectionWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {
        return try {
            val isEmulator = EmulatorParamsFetcher().fetch()
            // serializeNulls keeps null fields in the JSON.
            val data = workDataOf("isEmulator" to GsonBuilder().serializeNulls().create().toJson(isEmulator))
            Result.success(data)
        } catch (e: Throwable) {
            val data = workDataOf("isEmulatorError" to e.toString())
            // An error still ends as success, so readers must check the error key.
            Result.success(data)
        }
    }
}
