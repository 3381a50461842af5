/*
 * Final step of the collection. It loads the stored FraudDataManager data, rebuilds each detector
 * section from the worker input, saves the whole set and returns it as JSON under "requestString".
 * For each section the input holds either a JSON or status value or an "...Error" string. A
 * present value yields an FD_DATA_DETAIL_TYPE marked SUCCEEDED, and a missing one stores the error
 * string with FAILED. A throwable anywhere is passed to FraudDataManager.onFailed, and this worker
 * then fails instead of succeeding.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.APP_CLONING_DETAILS_TYPE
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import com.fenvorio.fraudsdk.EMULATOR_PARAMETERS_TYPE
import com.fenvorio.fraudsdk.FD_DATA_DETAIL_TYPE
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.NETWORK_DETAILS_TYPE
import com.fenvorio.fraudsdk.WORKER_MANAGER_STATUS
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.google.gson.GsonBuilder

class Catch(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
  private var context: Context = appContext

  override fun doWork(): Result {
    return try {
      println("FSDK caching started")
      val dataManager = FraudDataManager(context)
      val data = dataManager.loadData()
      val gson = GsonBuilder().serializeNulls().create()


      val networkDetails: FD_DATA_DETAIL_TYPE<NETWORK_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE()
      if (inputData.getString("networkDetails") != null) {
        // isFast is turned back into text and re-parsed through parseBoolStatus, so null or any
        // value other than YES or NO is stored as UNKNOWN.
        val rawData = gson.fromJson(inputData.getString("networkDetails"), NETWORK_DETAILS_TYPE::class.java)
        networkDetails.result = NETWORK_DETAILS_TYPE(
          isFast = parseBoolStatus(rawData.isFast.toString()),
          type = rawData.type,
          macAddress = rawData.macAddress
        )
        networkDetails.workerStatus = WORKER_STATUS.SUCCEEDED
      } else {
        networkDetails.error = inputData.getString("networkDetailsError")
        networkDetails.workerStatus = WORKER_STATUS.FAILED
      }
      data.networkDetails = networkDetails


      // is emulator
      val isEmulator: FD_DATA_DETAIL_TYPE<EMULATOR_PARAMETERS_TYPE> = FD_DATA_DETAIL_TYPE()
      if(inputData.getString("isEmulator") == null){
        isEmulator.error = inputData.getString("isEmulatorError")
        isEmulator.workerStatus = WORKER_STATUS.FAILED
      } else {
        isEmulator.result = gson.fromJson(inputData.getString("isEmulator"), EMULATOR_PARAMETERS_TYPE::class.java)
        isEmulator.workerStatus = WORKER_STATUS.SUCCEEDED
      }
      data.emulatorParams = isEmulator


      // is rooted
      val isRooted: FD_DATA_DETAIL_TYPE<BOOL_STATUS> = FD_DATA_DETAIL_TYPE()
      if(inputData.getString("isRooted") == null){
        isRooted.error = inputData.getString("isRootedError")
        isRooted.workerStatus = WORKER_STATUS.FAILED
      } else {
        // The root check arrives as plain status text, not JSON. For example, "YES" maps to YES,
        // and any text other than "YES" or "NO" maps to UNKNOWN.
        isRooted.result = parseBoolStatus(inputData.getString("isRooted"))
        isRooted.workerStatus = WORKER_STATUS.SUCCEEDED
      }
      data.isRooted = isRooted


      // device details
      val deviceDetails: FD_DATA_DETAIL_TYPE<DEVICE_DETAIL_TYPE> = FD_DATA_DETAIL_TYPE()
      if(inputData.getString("deviceDetails") == null){
        deviceDetails.error = inputData.getString("deviceDetailsError")
        deviceDetails.workerStatus = WORKER_STATUS.FAILED
      } else {
        deviceDetails.result = gson.fromJson(inputData.getString("deviceDetails"), DEVICE_DETAIL_TYPE::class.java)
        deviceDetails.workerStatus = WORKER_STATUS.SUCCEEDED
      }
      data.deviceDetails = deviceDetails


      // apk signature hash
      val apkSignature: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE()
      if(inputData.getString("apkSignature") == null){
        apkSignature.error = inputData.getString("apkSignatureError")
        apkSignature.workerStatus = WORKER_STATUS.FAILED
      } else {
        // The hmac becomes the reported result. The raw hash is kept in apkSignatureWithoutHM so
        // that ApkSignatureWorker can reuse it on a later run.
        val rawData = gson.fromJson(inputData.getString("apkSignature"), HMAC_DATA_TYPE::class.java)
        apkSignature.result = rawData.hmac
        data.apkSignatureWithoutHM = rawData.raw
        apkSignature.workerStatus = WORKER_STATUS.SUCCEEDED
      }
      data.apkSignature = apkSignature



      // device fingerprint
      val deviceFingerprint: FD_DATA_DETAIL_TYPE<DEVICE_FINGERPRINT_TYPE> = FD_DATA_DETAIL_TYPE()
      if(inputData.getString("deviceFingerprint") == null){
        deviceFingerprint.error = inputData.getString("deviceFingerprintError")
        deviceFingerprint.workerStatus = WORKER_STATUS.FAILED
      } else {
        deviceFingerprint.result = gson.fromJson(inputData.getString("deviceFingerprint"), DEVICE_FINGERPRINT_TYPE::class.java)
        deviceFingerprint.workerStatus = WORKER_STATUS.SUCCEEDED
      }
      data.deviceFingerprint = deviceFingerprint


      // sdk hash string
      val sdkHashString: FD_DATA_DETAIL_TYPE<String> = FD_DATA_DETAIL_TYPE()
      // No input is read for this section; it is always stored as DEACTIVATED with SUCCEEDED, and
      // its raw value is cleared.
      sdkHashString.result = "DEACTIVATED"
      sdkHashString.workerStatus = WORKER_STATUS.SUCCEEDED
      data.sdkHashString = sdkHashString
      data.sdkHashStringWithoutHM = null



      // app cloning details
      val appCloningDetails: FD_DATA_DETAIL_TYPE<APP_CLONING_DETAILS_TYPE> = FD_DATA_DETAIL_TYPE()
      // This section parses first and checks afterwards. A missing key makes Gson's fromJson
      // return null, which switches the section to FAILED with the error stored.
      val rawAppCloningDetails = gson.fromJson(inputData.getString("appCloningDetails"), APP_CLONING_DETAILS_TYPE::class.java)
      appCloningDetails.result = rawAppCloningDetails
      appCloningDetails.workerStatus = WORKER_STATUS.SUCCEEDED

      if (rawAppCloningDetails == null) {
        appCloningDetails.error = inputData.getString("appCloningDetailsError")
        appCloningDetails.workerStatus = WORKER_STATUS.FAILED
      }
      data.appCloningDetails = appCloningDetails



      // The status is set before saveData, so the stored copy and the returned JSON both report
      // SUCCESS.
      data.workManagerStatus = WORKER_MANAGER_STATUS.SUCCESS
      dataManager.saveData(data)

      val requestString = dataManager.toJson(data)
      println("FSDK caching done")

      if(data.print_logs) {
        println("FSDK Cached: $requestString")
      }

      Result.success(workDataOf("requestString" to requestString))
    } catch (throwable: Throwable){
      // A new FraudDataManager is created here because the failure may have come from building
      // dataManager or from loadData.
      FraudDataManager(context).onFailed(throwable.toString())
      println("FSDK caching error")
      println("FSDK caching $throwable")
      Result.failure()
    }
  }

  /**
   * Returns YES or NO only when the text exactly matches that status's toString. Null, other
   * casing or any other text gives UNKNOWN.
   */
  fun parseBoolStatus(rawBool: String?): BOOL_STATUS {
    return when(rawBool) {
      BOOL_STATUS.YES.toString() -> BOOL_STATUS.YES
      BOOL_STATUS.NO.toString() -> BOOL_STATUS.NO
      else -> BOOL_STATUS.UNKNOWN
    }
  }
}
