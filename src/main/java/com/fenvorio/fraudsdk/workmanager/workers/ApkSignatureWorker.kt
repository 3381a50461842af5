/*
 * Produces the APK signature hash for the caching step. It loads the stored FraudDataManager data,
 * then either reuses the cached raw hash or recomputes it through ApkSignatureProvider. It signs
 * the hash with the stored HMAC key via HmacSigner and emits the raw hash and its HMAC as an
 * HMAC_DATA_TYPE JSON under "apkSignature". Any problem is emitted under "apkSignatureError"
 * instead, the same pair of keys Catch reads.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.detection.ApkSignatureProvider
import com.fenvorio.fraudsdk.helpers.HmacSigner
import com.google.gson.GsonBuilder

class ApkSignatureWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
  private var context: Context = appContext

  override fun doWork(): Result {
    return try {
      val dm = FraudDataManager(context)
      val data = dm.loadData()

      // apk signature, reused from the cache when it is still valid
      val apkSignatureProvider = ApkSignatureProvider(context)
      // The hash is recomputed when no run has succeeded yet, the last signature step did not
      // succeed, no raw hash is cached, or a new install was flagged. For example, a
      // successCounter of 0 always recomputes.
      val apkSignatureWithoutHM = if (data.successCounter < 1 || data.apkSignature.workerStatus != WORKER_STATUS.SUCCEEDED || data.apkSignatureWithoutHM == null || data.isAnyNewAppInstalled) {
        apkSignatureProvider.signatureHash()
      } else {
        data.apkSignatureWithoutHM as String
      }

      // A missing key or one equal to the UNKNOWN status text cannot sign, so the error key is
      // set.
      if (data.hmacKey == BOOL_STATUS.UNKNOWN.toString() || data.hmacKey == null) {
        return Result.success(workDataOf("apkSignatureError" to "hmac key generation failed"))
      }

      val apkSignatureEncrypted = HMAC_DATA_TYPE(HmacSigner.sign(apkSignatureWithoutHM!!.toByteArray(), data.hmacKey!!), apkSignatureWithoutHM)
      val gson = GsonBuilder().serializeNulls().create()
      return Result.success(workDataOf("apkSignature" to gson.toJson(apkSignatureEncrypted)))
    } catch (throwable: Throwable){
      // Throwables also end in success, so work chained after this worker still runs and Catch
      // records the error.
      Result.success(workDataOf("apkSignatureError" to throwable.toString()))
    }
  }
}
