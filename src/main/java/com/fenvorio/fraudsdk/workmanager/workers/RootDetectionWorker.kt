/*
 * Produces the device-rooted verdict as YES, NO or UNKNOWN text under "isRooted". A stored earlier
 * result is reused when it is still considered valid. Otherwise RootChecker runs again, and any
 * error is returned as text under "isRootedError" with a success result.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.detection.RootChecker

class RootDetectionWorker(
    appContext: Context,
    workerParams: WorkerParameters
) :
    Worker(appContext, workerParams) {

    private val context: Context = appContext

    override fun doWork(): Result {
        return try {
            var isRootedResult: BOOL_STATUS = BOOL_STATUS.UNKNOWN
            val data = FraudDataManager(context).loadData()

            // Reuse needs all four conditions: an earlier successful run, a SUCCEEDED root status,
            // a stored result, and no package change flagged by InitWorker. If any one fails, for
            // example a new app being installed, the check is redone.
            if (data.successCounter > 0 &&
                data.isRooted.workerStatus == WORKER_STATUS.SUCCEEDED &&
                data.isRooted.result != null &&
                !data.isAnyNewAppInstalled
            ) {
                isRootedResult = data.isRooted.result!!
            } else {
                val isRooted = RootChecker().isRooted(context)

                // isRooted is a plain Boolean, so one of these two branches always replaces the
                // UNKNOWN default.
                if (isRooted) {
                    isRootedResult = BOOL_STATUS.YES
                } else if (isRooted.not()) {
                    isRootedResult = BOOL_STATUS.NO
                }
            }
            // The enum is sent by name, for example "YES".
            val outputData = workDataOf("isRooted" to isRootedResult.toString())
            Result.success(outputData)
        } catch (e: Throwable) {
            val data = workDataOf("isRootedError" to e.toString())
            Result.success(data)
        }
    }
}
