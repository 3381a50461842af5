/*
 * Enqueues the worker requests as one WorkManager chain: InitWorker first, then seven check
 * workers side by side, then Catch, Upload and Success one after another. A step starts only when
 * every request before it has succeeded; a failure or cancellation upstream is passed on to all
 * dependents, so they never run. The last three requests use OverwritingInputMerger, so the
 * outputs of their predecessors arrive merged into one input Data. Every request shares an empty
 * Constraints object and starts with zero initial delay.
 */
package com.fenvorio.fraudsdk.scheduling

import android.content.Context
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.OverwritingInputMerger
import androidx.work.WorkManager
import com.fenvorio.fraudsdk.workmanager.workers.ApkSignatureWorker
import com.fenvorio.fraudsdk.workmanager.workers.AppCloningWorker
import com.fenvorio.fraudsdk.workmanager.workers.Catch
import com.fenvorio.fraudsdk.workmanager.workers.DebugCheckWorker
import com.fenvorio.fraudsdk.workmanager.workers.DeviceDetailWorker
import com.fenvorio.fraudsdk.workmanager.workers.DeviceFingerprintWorker
import com.fenvorio.fraudsdk.workmanager.workers.EmulatorDetectionWorker
import com.fenvorio.fraudsdk.workmanager.workers.FetchInstallerWorker
import com.fenvorio.fraudsdk.workmanager.workers.InitWorker
import com.fenvorio.fraudsdk.workmanager.workers.NetworkDetailWorker
import com.fenvorio.fraudsdk.workmanager.workers.RootDetectionWorker
import com.fenvorio.fraudsdk.workmanager.workers.SdkSignatureWorker
import com.fenvorio.fraudsdk.workmanager.workers.StoreLoaderWorker
import com.fenvorio.fraudsdk.workmanager.workers.Success
import com.fenvorio.fraudsdk.workmanager.workers.Upload
import java.util.concurrent.TimeUnit

internal class WorkScheduler(appContext: Context) {
    private val context: Context = appContext
    /**
     * Nothing in this class changes it, so every delayed request starts with no delay.
     */
    private var delaySeconds: Long = 0

    /**
     * Each call builds new requests with new IDs and enqueues another chain; it is not unique
     * work, so calling twice runs the checks twice.
     */
    fun enqueueWorkers() {
        // With no constraints set, steps are not held back for network, charging or idle state.
        val constraints = Constraints.Builder()
            .build()

        // Tags let the host find or cancel requests through WorkManager, for example with
        // getWorkInfosByTag.
        val initWorkRequest = OneTimeWorkRequest.Builder(InitWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("WORKER STARTED")
            .build()

        val debugCheckWorkRequest = OneTimeWorkRequest.Builder(DebugCheckWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("DebugCheck")
            .build()

        val networkDetailWorkRequest =
            OneTimeWorkRequest.Builder(NetworkDetailWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag("NetworkDetail")
                .build()

        val emulatorDetectionWorkRequest =
            OneTimeWorkRequest.Builder(EmulatorDetectionWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag("EmulatorDetection")
                .build()

        val fetchInstallerWorkRequest =
            OneTimeWorkRequest.Builder(FetchInstallerWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag("FetchInstaller")
                .build()

        val rootedWorkRequest = OneTimeWorkRequest.Builder(RootDetectionWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("RootedWorkerTag")
            .build()

        val deviceDetailWorkRequest = OneTimeWorkRequest.Builder(DeviceDetailWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("DeviceDetailWorkerTag")
            .build()

        val apkSignatureWorkRequest = OneTimeWorkRequest.Builder(ApkSignatureWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("ApkSignatureWorkerTag")
            .build()

        val sdkSignatureWorkRequest = OneTimeWorkRequest.Builder(SdkSignatureWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("SdkSignatureWorkerTag")
            .build()

        val cloneWorkRequest = OneTimeWorkRequest.Builder(AppCloningWorker::class.java)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .addTag("AppCloningWorkerTag")
            .build()

        val deviceFingerprintRequest =
            OneTimeWorkRequest.Builder(DeviceFingerprintWorker::class.java)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .addTag("DeviceFingerprintWorkerTag")
                .build()

        // The seven parallel outputs are merged here; when two workers write the same key, only
        // one value survives, so each worker needs distinct keys.
        val catchRequest = OneTimeWorkRequest.Builder(Catch::class.java)
            .setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java)
            .addTag("catchFD")
            .build()

        val storeFetcherWorkRequest = OneTimeWorkRequest.Builder(StoreLoaderWorker::class.java)
            .setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java)
            .addTag("StoreLoaderWorkerTag")
            .build()

        // Receives Catch's output as its input, since Catch is its only predecessor.
        val uploadFD = OneTimeWorkRequest.Builder(Upload::class.java)
            .setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java)
            .addTag("uploadFD")
            .build()

        // This shares the tag uploadFD with the upload request, so a lookup by that tag returns
        // both.
        val success = OneTimeWorkRequest.Builder(Success::class.java)
            .setConstraints(constraints)
            .setInputMerger(OverwritingInputMerger::class.java)
            .addTag("uploadFD")
            .build()

        // Nothing runs until enqueue. then() with a list makes all seven requests depend on the
        // init request, and the next then() makes Catch wait for all seven, so a failure in any
        // one check keeps Catch, Upload and Success from running.
        WorkManager.getInstance(context)
            .beginWith(initWorkRequest)
            .then(
                listOf(
                    networkDetailWorkRequest,
                    emulatorDetectionWorkRequest,
                    rootedWorkRequest,
                    deviceDetailWorkRequest,
                    apkSignatureWorkRequest,
                    deviceFingerprintRequest,
                    cloneWorkRequest
                )
            )
            .then(catchRequest)
            .then(uploadFD)
            .then(success)
            .enqueue()
    }
}
