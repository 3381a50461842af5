/*
 * Runs CloneDetector once and emits its verdict as JSON under "appCloningDetails". Its nullable
 * Boolean becomes a BOOL_STATUS (true to YES, false to NO, null to UNKNOWN), and its reasons pass
 * through unchanged.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.APP_CLONING_DETAILS_TYPE
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.clonedetect.CloneDetector
import com.google.gson.GsonBuilder

class AppCloningWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
  private var context: Context = appContext

  override fun doWork(): Result {
    return try {
      val gson = GsonBuilder().serializeNulls().create()
      val cloningDetector = CloneDetector(false)
      val clonedDetails = cloningDetector.detect(context)

      // This default is kept when detect returns null, so a JSON value with UNKNOWN and null
      // reasons is still emitted.
      var appCloningDetailsResult = APP_CLONING_DETAILS_TYPE(detected = BOOL_STATUS.UNKNOWN, reasons = null)
      clonedDetails?.let {
        appCloningDetailsResult = APP_CLONING_DETAILS_TYPE(detected = if(it.detected == true) BOOL_STATUS.YES else if(it.detected == false) BOOL_STATUS.NO else BOOL_STATUS.UNKNOWN, reasons = it.reasons)
      }

      Result.success(workDataOf("appCloningDetails" to gson.toJson(appCloningDetailsResult)))
    } catch(throwable: Throwable) {
      // Errors still succeed, carrying the message under "appCloningDetailsError" for Catch to
      // store.
      Result.success(workDataOf("appCloningDetailsError" to throwable.toString()))
    }
  }
}
