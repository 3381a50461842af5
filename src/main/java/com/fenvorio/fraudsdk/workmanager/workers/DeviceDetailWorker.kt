/*
 * Collects DEVICE_DETAIL_TYPE from DeviceDetailProvider on every run, with no cache check. It
 * emits the result as JSON under "deviceDetails", with null fields serialized. Any throwable
 * becomes a successful result carrying the message under "deviceDetailsError", the pair of keys
 * Catch reads.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.fenvorio.fraudsdk.DEVICE_DETAIL_TYPE
import com.fenvorio.fraudsdk.detection.DeviceDetailProvider
import com.google.gson.GsonBuilder

class DeviceDetailWorker(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {
  private var context: Context = appContext

  override fun doWork(): Result {
    return try {

      val deviceDetailsResult: DEVICE_DETAIL_TYPE = DeviceDetailProvider(context).getDeviceDetail()
      val gson = GsonBuilder().serializeNulls().create()
      Result.success(workDataOf("deviceDetails" to gson.toJson(deviceDetailsResult)))
    } catch(throwable: Throwable) {
      Result.success(workDataOf("deviceDetailsError" to throwable.toString()))
    }
  }
}
