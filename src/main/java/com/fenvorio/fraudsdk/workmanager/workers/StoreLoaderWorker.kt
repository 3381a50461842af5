/*
 * Runs one WorkManager step in a chain. It reads a JSON request string from the input data and
 * parses it through FraudDataManager. When the required fields and the environment base URL are
 * present, it starts SDK and APK validation through Store, using URLs built from the environment
 * properties. Validation is skipped once successCounter is above zero and no new app is installed.
 * Failures are reported through onCpFailed, the same request string is always forwarded, and the
 * work always ends as a success.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.EnvironmentProperties
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.StoreLoader.Store

class StoreLoaderWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): Result {

        // A missing requestString skips all the work inside the try, and null is then forwarded to
        // the next worker.
        val requestString = inputData.getString("requestString")

        try {
            val fm = FraudDataManager(context)
            println("FSDK CPP invocked")

            if (requestString != null) {
                // A string that fromJson cannot parse throws here, and the catch below turns that
                // into an onCpFailed call.
                val fd = fm.fromJson(requestString) ?: throw Exception("fd data not found")
                val releaseVersion = fd.releaseVersion
                val workerSessionId = fd.workerSessionId
                val brand = fd.brand
                // build_env selects which property set is read.
                val baseurl = EnvironmentProperties(context, fd.build_env).getProperty("baseurl")
                val apkPath = EnvironmentProperties(context, fd.build_env).getProperty("apkSigPath")
                val sdkPath = EnvironmentProperties(context, fd.build_env).getProperty("sdkSigPath")
                val hmacKey = fd.hmacKey
                val accessKey = fd.accessKey

                // sdkPath and apkPath are not part of this check, so a missing path only skips its
                // own validation below.
                if (releaseVersion == null || workerSessionId == null || brand == null || baseurl == null || hmacKey == null || accessKey == null) {
                    // Key values are masked so that secrets never reach the log
                    println("FSDK CPP CONFIG ERROR: "+releaseVersion+" "+workerSessionId+" "+brand+" "+baseurl+" "+(if (hmacKey == null) "null" else "***")+" "+(if (accessKey == null) "null" else "***"))
                    FraudDataManager(context).onCpFailed("FD system properties not set properly")
                } else {

                    // For example, successCounter 3 (as set by Upload) with no new app installed
                    // skips both validations, while counter 0 or any new install runs them.
                    if (fd.successCounter > 0 && !(fd.isAnyNewAppInstalled)) {
                        println("FSDK CPP Bypassed counter: "+fd.successCounter+" isAnyNewAppInstalled : "+fd.isAnyNewAppInstalled)
                    } else {

                        val store = Store(context)

                        println("FSDK Store Loader invocked")

                        if (sdkPath != null) {
                            // This is plain concatenation, so the separator between baseurl and
                            // the path must come from the property values.
                            val sdkurl = baseurl+sdkPath
                            println("FSDK CPP SDK VALIDATION invocked")
                            store.startSDKvalidation(releaseVersion, workerSessionId, brand, sdkurl, hmacKey, accessKey)
                        }

                        if (apkPath != null) {
                            val apkurl = baseurl+apkPath
                            println("FSDK CPP APK VALIDATION invocked")
                            store.startAPKvalidation(releaseVersion, workerSessionId, brand, apkurl, hmacKey, accessKey)
                        }
                    }
                }
            }

        } catch (e: Throwable) {
            println("FSDK Store Loader Error: $e")
            // The error is recorded, but the method still returns success below, so the chain
            // moves on to the next worker.
            FraudDataManager(context).onCpFailed(e.toString())
        }

        //Transferring to next workManager
        val outputData = workDataOf(Pair("requestString", requestString))
        return Result.success(outputData)
    }
}
