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
            val fraudDataManger = FraudDataManager(context)
            val fdData1 = fraudDataManger.loadData()

            if (fdData1 != null) {
                // Packages are rehashed only when a new install was seen or no hash exists yet.
                if(fdData1.isAnyNewAppInstalled || fdData1.allPackagesHash == null) {
                    fdData1.allPackagesHash = PackageHasher.computePackagesHash(context);
                    fraudDataManger.saveData(fdData1)
                }
            }

            if(fdData1 != null) {
                val json = fraudDataManger.toJson(fdData1)
                var all_data_hash = json?.let { jsonString ->
                    val fd = fraudDataManger.fromJson(jsonString)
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
                        // The hash is taken over the re-parsed object, not fdData1. The results,
                        // the HMAC key, session ids and the old hash are cleared first, so
                        // allDataHash does not change with them or with itself.
                        val hashSource = fd.toString().toByteArray()
                        DigestUtil.hash(hashSource)

                    } else {
                        null
                    }
                }

                //Set all data hash
                if(all_data_hash != null) {
                    fdData1.allDataHash = all_data_hash
                    fraudDataManger.saveData(fdData1)
                }
            }

            //All workers completed success
            fraudDataManger.markExecuted()
            println("FSDK Success done")

        } catch (e: Throwable) {
            FraudDataManager(context).onFailed(e.toString())
            // Any exception is reported through onFailed, and markExecuted is then skipped.
            return Result.failure()
        }
        return Result.success()
    }
}
