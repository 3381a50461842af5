/*
 * Looks up the app's installer package in background work and returns it under "installer", or the
 * exception text under "installerError".
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.detection.InstallerFetcher

class FetchInstallerWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val context: Context = appContext

    override fun doWork(): Result {
        return try {
            val result = InstallerFetcher().getInstallerPackage(context)
            val data = workDataOf("installer" to result)
            Result.success(data)
        } catch (e: Throwable) {
            val data = workDataOf("installerError" to e.toString())
            // Failure is reported as success with data, not as a failed work state.
            Result.success(data)
        }
    }
}
