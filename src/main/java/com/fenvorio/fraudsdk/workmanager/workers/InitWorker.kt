/*
 * Prepares shared state for the SDK's other workers. It loads the stored record from
 * FraudDataManager and fills in app version and a fresh session id. It reads four environment
 * properties, fetches HMAC and key material from the server, and records whether installed
 * packages changed. It then saves the record. Missing configuration or any thrown error ends the
 * work as failed, so later workers that need these values should run after this one succeeds.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.EnvironmentProperties
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.WORKER_MANAGER_STATUS
import com.fenvorio.fraudsdk.helpers.DigestUtil
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.fenvorio.fraudsdk.helpers.PackageHasher

class InitWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val context: Context = appContext

    override fun doWork(): Result {
        return try {
            // run is inline, so the early returns inside it leave doWork itself with
            // Result.failure().
            run {
                val fraudDataManager = FraudDataManager(context)
                val data = fraudDataManager.loadData()

                // The RUNNING status is only in memory until saveData at the end. The failure
                // paths below return without reaching that call.
                data.workManagerStatus = WORKER_MANAGER_STATUS.RUNNING
                val releaseName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
               // longVersionCode exists from API 28; older devices use the int versionCode. For
               // example, SDK_INT 27 takes the else branch.
               val releaseCode =  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                }

                // versionName may be null; the UNKNOWN enum's text is stored instead.
                data.releaseName = releaseName ?: BOOL_STATUS.UNKNOWN.toString()
                data.releaseVersion = releaseCode.toString()
                data.workerSessionId = DigestUtil.randomAlphanumeric()
                // Each property is looked up for the stored build_env, so the values depend on
                // which environment the record names.
                val baseUrl =
                    EnvironmentProperties(context, data.build_env).getProperty("baseurl")
                val hMacPath =
                    EnvironmentProperties(context, data.build_env).getProperty("hMacPath")
                val accessKey =
                    EnvironmentProperties(context, data.build_env).getProperty("accessKey")
                val brand =
                    EnvironmentProperties(context, data.build_env).getProperty("brand")

                // Checks run in order baseurl, hMacPath, brand, accessKey. Only the first missing
                // one is reported, and no network call is made.
                if (baseUrl == null) {
                    fraudDataManager.reportWorkManagerError("baseurlFD system properties not set properly")
                    return Result.failure()
                }

                if (hMacPath == null) {
                    fraudDataManager.reportWorkManagerError("hMacPathFD system properties not set properly")
                    return Result.failure()
                }

                if (brand == null) {
                    fraudDataManager.reportWorkManagerError("brandFD system properties not set properly")
                    return Result.failure()
                }

                if (accessKey == null) {
                    fraudDataManager.reportWorkManagerError("accessKeyFD system properties not set properly")
                    return Result.failure()
                }
                data.brand = brand
                data.accessKey = accessKey

                // Needs releaseVersion, workerSessionId and brand set above, so those assignments
                // must come first.
                val keysFetched =
                    HttpRequestHandler().fetchCryptoKeys(
                        data.releaseVersion,
                        data.workerSessionId,
                        data.brand,
                        baseUrl,
                        hMacPath,
                        accessKey,
                        data.serverApiVerssion
                    )

                // These keys are later read from the saved record; SdkSignatureWorker signs with
                // hmacKey.
                data.hmacKey = keysFetched.hmacKey
                data.mKey = keysFetched.mKey
                // RootDetectionWorker and SdkSignatureWorker recompute instead of reusing cached
                // results while this flag is true.
                data.isAnyNewAppInstalled = PackageHasher.hasPackagesChanged(context, data)

                fraudDataManager.saveData(data)
                Result.success()
            }
        } catch (e: Throwable) {
            // A fresh manager is used because the one inside run is out of scope. Values assigned
            // to the record before the error are not saved here.
            val fraudDataManager = FraudDataManager(context)
            fraudDataManager.onFailed(e.toString())
            Result.failure()
        }
    }
}
