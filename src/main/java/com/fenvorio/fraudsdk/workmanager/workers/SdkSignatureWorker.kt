/*
 * Produces an HMAC-signed SDK hash. The unsigned hash is reused from the stored record when still
 * valid; otherwise it is recomputed. It is then signed with the hmacKey that InitWorker saved.
 * Both signed and unsigned values are returned as JSON under "sdkHashString". A missing key or any
 * thrown error is returned as data with a success result.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.HMAC_DATA_TYPE
import com.fenvorio.fraudsdk.WORKER_STATUS
import com.fenvorio.fraudsdk.detection.SdkHashProvider
import com.fenvorio.fraudsdk.helpers.HmacSigner
import com.google.gson.GsonBuilder

class SdkSignatureWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    private val context: Context = appContext

    override fun doWork(): Result {
        return try {
            var signature: String?

            val data = FraudDataManager(context).loadData()

            // Same reuse rule as root detection: a prior success, a SUCCEEDED status, a stored
            // unsigned hash and no package change. Otherwise the hash is computed again.
            if (data.successCounter > 0 &&
                data.sdkHashString.workerStatus == WORKER_STATUS.SUCCEEDED &&
                data.sdkHashStringWithoutHM != null &&
                !data.isAnyNewAppInstalled
            ) {
                signature = data.sdkHashStringWithoutHM
            } else {
                signature = SdkHashProvider(context).getHash()
            }

            val hmacKey = data.hmacKey

            // Either null or the UNKNOWN text means no usable key. This case is reported under
            // "apkSignatureError", not under the "sdkHashStringError" key used for exceptions.
            if (hmacKey == BOOL_STATUS.UNKNOWN.toString() || hmacKey == null) {
                val outputData = workDataOf("apkSignatureError" to "hmac key generation failed")
                return Result.success(outputData)
            } else {
                // If getHash returned null, the !! throws. The catch then reports it under
                // "sdkHashStringError". toByteArray encodes the hash as UTF-8 before signing.
                val signedSdkHash = HmacSigner.sign(
                    signature!!.toByteArray(),
                    hmacKey
                )

                // Carries the signed value together with the plain hash it was made from.
                val hmacData = HMAC_DATA_TYPE(
                    signedSdkHash,
                    signature
                )
                val outputData =
                    workDataOf("sdkHashString" to GsonBuilder().serializeNulls().create().toJson(hmacData))
                return Result.success(outputData)
            }
        } catch (e: Throwable) {
            val data = workDataOf("sdkHashStringError" to e.toString())
            Result.success(data)
        }
    }
}
