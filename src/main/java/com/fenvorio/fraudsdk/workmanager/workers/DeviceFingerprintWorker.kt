/*
 * Supplies the device fingerprint for the caching step as JSON under "deviceFingerprint". It reads
 * the stored data first, so a fingerprint saved by Catch can be reused. As a CoroutineWorker, its
 * doWork is a suspend function. Errors still end in success, with the message under
 * "deviceFingerprintError".
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.DEVICE_FINGERPRINT_TYPE
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.detection.DeviceFingerprintProvider
import com.google.gson.GsonBuilder

class DeviceFingerprintWorker(appContext: Context, workerParams: WorkerParameters): CoroutineWorker(appContext, workerParams) {
  private var context: Context = appContext

  override suspend fun doWork(): Result {
    return try {
      val dm = FraudDataManager(context)
      val data = dm.loadData()
      // reuse the cached fingerprint unless it is missing, failed or outdated
      val deviceFingerprintResult = if(data.successCounter < 1 || data.deviceFingerprint.workerStatus != WORKER_STATUS.SUCCEEDED || data.deviceFingerprint.result == null || data.isAnyNewAppInstalled) DeviceFingerprintProvider(context).getFingerprint() else data.deviceFingerprint.result as DEVICE_FINGERPRINT_TYPE
      val gson = GsonBuilder().serializeNulls().create()
      Result.success(workDataOf("deviceFingerprint" to gson.toJson(deviceFingerprintResult)))
    } catch(throwable: Throwable) {
      Result.success(workDataOf("deviceFingerprintError" to throwable.toString()))
    }
  }
}
