package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.helpers.DigestUtil
import com.fenvorio.fraudsdk.helpers.PackageHasher

class Success(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): Result {
        try {
            val fraudDataManager = FraudDataManager(context)
            val fdData = fraudDataManager.loadData()

            if (fdData != null) {
                // Packages are rehashed only when a new install was seen or no hash exists yet.
                if(fdData.isAnyNewAppInstalled || fdData.allPackagesHash == null) {
                    fdData.allPackagesHash = PackageHasher.computePackagesHash(context);
                    fraudDataManager.saveData(fdData)
                }
            }

            if(fdData != null) {
                val json = fraudDataManager.toJson(fdData)
                var allDataHash = json?.let { jsonString ->
                    val fd = fraudDataManager.fromJson(jsonString)
                    if(fd != null) {
                        fd.sdkHashString.result = null
                        fd.apkSignature.result = null
                        fd.hmacKey = null

                        // A fixed UNKNOWN value replaces the worker session id, so every session
                        // yields the same hash input.
                        fd.workerSessionId = BOOL_STATUS.UNKNOWN.toString()

                        //Make all data hash null
                        fd.allDataHash = null
                        fd.appSessionId = null
                        // The hash is taken over the re-parsed object, not fdData. The results,
                        // the HMAC key, session ids and the old hash are cleared first, so
                        // allDataHash does not change with them or with itself.
                        val hashSource = fd.toString().toByteArray()
                        DigestUtil.hash(hashSource)

                    } else {
                        null
                    }
                }

                //Set all data hash
                if(allDataHash != null) {
                    fdData.allDataHash = allDataHash
                    fraudDataManager.saveData(fdData)
                }
            }

            //All workers completed success
            fraudDataManager.markExecuted()
            println("FSDK Success done")

        } catch (e: Throwable) {
            FraudDataManager(context).onFailed(e.toString())
            // Any exception is reported through onFailed, and markExecuted is then skipped.
            return Result.failure()
        }
        return Result.success()
    }
}
