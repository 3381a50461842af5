/*
 * Asks DebugDetector whether the app is debuggable and emits the answer as BOOL_STATUS text under
 * "isDebugable", with a null answer mapped to UNKNOWN. A throwable is emitted under
 * "isDebugableError", and the worker still succeeds.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.detection.DebugDetector

class DebugCheckWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
  private val context: Context = appContext

  override fun doWork(): Result {
    return try {
      val isDebugable = DebugDetector(context).isDebug()
      val debugText = if (isDebugable == true) BOOL_STATUS.YES else if (isDebugable == false) BOOL_STATUS.NO else BOOL_STATUS.UNKNOWN
      Result.success(workDataOf("isDebugable" to debugText.toString()))
    } catch (throwable: Throwable) {
      Result.success(workDataOf("isDebugableError" to throwable.toString()))
    }
  }
}
