/*
 * Keeps one FD_DATA_TYPE record as Gson JSON in private SharedPreferences, plus a separate
 * executed flag, and runs the SDK start sequence. start loads the record and fills in the
 * installation id, environment, log flag, ids and versions. It then uses the stored worker status
 * and the executed flag to choose its next steps: report a restore failure, run memory-dump
 * analytics, or mark the record CALLED, save it and enqueue workers through WorkScheduler. The
 * failure handlers load the record, set it to FAILED and save it, so the next start sees that
 * status. Every writer follows the same load, modify, saveData order, and commit writes
 * synchronously.
 */
package com.fenvorio.fraudsdk

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.fenvorio.fraudsdk.Logger.ErrorReporter
import com.fenvorio.fraudsdk.Profiling.MemoryProfiler
import com.fenvorio.fraudsdk.helpers.DigestUtil
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler
import com.fenvorio.fraudsdk.scheduling.WorkScheduler
import com.google.gson.GsonBuilder

class FraudDataManager internal constructor(private val context: Context) {
    private val prefsFileName = "FD_PRERENCE_KEY"
    /**
     * Kept outside the JSON record and set only by markExecuted; start reads it to tell whether
     * workers may already be in flight.
     */
    private val executedKey: String = "FD_EXECUTED_SUCCESSFULLY_KEY"
    private val dataKey: String = "FD_PREFERENCE_DATA"
    private var sharedPreferences: SharedPreferences =
        context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)

    /**
     * Copies only the five caller-facing fields; environment, counters, keys and versions stay
     * inside the stored record.
     */
    private fun toReturnType(type: FD_DATA_TYPE): FD_DATA_RETURN_TYPE {
        return FD_DATA_RETURN_TYPE(
            type.userId,
            type.installationId,
            type.appSessionId,
            type.workManagerStatus, type.workManagerError
        )
    }

    fun start(userId: String?, appSessionId: String?, build_env: String, isDebug: Boolean): FD_DATA_RETURN_TYPE {
        try {
            println("FSDK invocked")
            val isExecuted: Boolean = sharedPreferences.getBoolean(executedKey, false)
            val fdData = loadData()
            // Generates an id only when none was stored, so once it has been saved the same id is
            // reused on every later start.
            fdData.installationId.let {
                if (fdData.installationId == null) {
                    fdData.installationId = DigestUtil.randomAlphanumeric()
                }

            }
            // Anything other than dev is normalized to prod; for example, "staging" is stored as
            // prod.
            if (fdData.build_env == ENVIRONMENT_MODE.UNKNOWN.toString()|| fdData.build_env != build_env) {
                fdData.build_env = if (build_env == ENVIRONMENT_MODE.dev.toString()) ENVIRONMENT_MODE.dev.toString() else ENVIRONMENT_MODE.prod.toString()
            }
            println("FSDK build env:- ${fdData.build_env}")
            if (isDebug != fdData.print_logs) {
                fdData.print_logs = isDebug
            }
            println("FSDK print logs:- ${fdData.print_logs}")

            fdData.userId = userId
            fdData.appSessionId = appSessionId

            // Both versions come from a fresh default record, so they overwrite what was stored;
            // sdkVersion falls back to 1.0 only if the default is null.
            fdData.sdkVersion = if (FD_DATA_TYPE().sdkVersion != null) FD_DATA_TYPE().sdkVersion else "1.0"
            fdData.serverApiVerssion = FD_DATA_TYPE().serverApiVerssion
            //force handle immediately for restore failure case

            if (fdData.workManagerStatus == WORKER_MANAGER_STATUS.FAILED) {
                // There is no return here, so a FAILED record is reported and then still runs
                // through analytics and enqueueing, which clears FAILED.
                ErrorReporter(context, null, null, null).restoreFailure(fdData.build_env)
            } else if (!isExecuted) {
                if (fdData.workManagerStatus == WORKER_MANAGER_STATUS.SUCCESS) {
                    ErrorReporter(context, null, null, null).restoreFailure(fdData.build_env)
                }
                //make sure we don't call it multiple time if called, or running or paused
                else if (fdData.workManagerStatus == WORKER_MANAGER_STATUS.CALLED || fdData.workManagerStatus == WORKER_MANAGER_STATUS.RUNNING || fdData.workManagerStatus == WORKER_MANAGER_STATUS.PAUSED) {
                    // Only this branch returns early. When the executed flag is unset, a status of
                    // CALLED, RUNNING or PAUSED is reported but the workers are not queued again.
                    // When the flag is set, the same statuses fall through to enqueueing.
                    ErrorReporter(context, null, null, null).restoreFailure(fdData.build_env)
                    return toReturnType(fdData)
                }
            }
            //memDump analytics
            val memDump = EnvironmentProperties(context, fdData.build_env).getProperty("memDump")
            // startAnalytics returns a record only when the counter is 2. In that case start
            // returns without enqueueing workers. At counters 0 and 1, sampling begins and
            // execution falls through to enqueueing.
            if (memDump == "ON" && fdData.successCounter < 3) {
                val analyticsData: FD_DATA_TYPE? = startAnalytics(fdData)
                println("FSDK analytics started on counter: " + fdData.successCounter)
                if (analyticsData != null) return toReturnType(analyticsData)

            }

            println("FSDK called")
            // The status is saved before enqueueing, so a later start on an install that has not
            // executed takes the early return instead of enqueueing twice.
            fdData.workManagerStatus = WORKER_MANAGER_STATUS.CALLED
            saveData(fdData);
            WorkScheduler(context).enqueueWorkers()
            return toReturnType(fdData)
        } catch (e: Throwable) {
            onFailed(e.toString())
            return toReturnType(
                FD_DATA_TYPE(
                    userId = userId,
                    appSessionId = appSessionId,
                    workManagerStatus = WORKER_MANAGER_STATUS.FAILED,
                    workManagerError = e.toString()
                )
            )
        }

    }

    fun toJson(type: FD_DATA_TYPE?): String? {
        if (type != null) {
            // serializeNulls writes null fields as explicit JSON nulls instead of leaving them
            // out.
            return GsonBuilder().serializeNulls().create().toJson(type)
        }
        return null
    }

    /**
     * Malformed stored JSON makes Gson throw; inside start, that lands in the catch and becomes
     * onFailed.
     */
    fun fromJson(str: String): FD_DATA_TYPE {
        val gson = GsonBuilder().serializeNulls().create()
        return gson.fromJson(
            str,
            FD_DATA_TYPE::class.java
        )
    }

    /**
     * Sampling starts on every call made while the counter is below 3. Only when the counter is 2
     * is a delayed dump scheduled, the counter raised to 3 and the record saved. That save is what
     * stops analytics on later starts.
     */
    private fun startAnalytics(fdData: FD_DATA_TYPE): FD_DATA_TYPE? {
        if (fdData.successCounter < 3) MemoryProfiler.startSampling(
            context,
            fdData.installationId
        )
        if (fdData.successCounter == 2) {
            val memdumpDur = fdData.memDumpDuration

            // Looper.myLooper() is null on a thread without a looper, so the !! throws there, and
            // start turns that into onFailed. The callback captures this fdData snapshot.
            Handler(Looper.myLooper()!!).postDelayed(
                { sendMemDump(fdData, this) },
                memdumpDur
            )
            fdData.successCounter = fdData.successCounter.plus(1)
            println("FSDK (fun startAnalytics) successCounter incremented counter: " + fdData.successCounter)
            saveData(fdData)
            return fdData
        }
        return null
    }

    fun loadData(): FD_DATA_TYPE {
        // A missing key yields a default record. Gson also returns null for a stored JSON null,
        // which falls back to the default as well.
        val str = sharedPreferences.getString(dataKey, null)
        if (str != null) {
            val fromJson = fromJson(str)
            if (fromJson != null) {
                return fromJson
            }
        }
        return FD_DATA_TYPE()
    }

    fun onCpFailed(error: String?) {
        // Reports with the first sendReport argument true and leaves the stored status unchanged.
        println("FSDK onCPFailed called with error: $error")
        val fdData = loadData()
        val workerSessionId = fdData.workerSessionId
        val storedData = toJson(fdData)
        ErrorReporter(context, storedData, error, workerSessionId).sendReport(true, fdData.build_env)
    }

    fun onFailed(error: String?) {
        // Saves FAILED before reporting, so the status persists even if the report does not go
        // out.
        println("FSDK onFailed called with error: $error")
        //reset flag
        val fdData = loadData()
        fdData.workManagerStatus = WORKER_MANAGER_STATUS.FAILED
        saveData(fdData)
        //send report
        val workerSessionId = fdData.workerSessionId
        val sharedPreferencesStr = toJson(fdData)
        ErrorReporter(context, sharedPreferencesStr, error, workerSessionId).sendReport(false, fdData.build_env)
    }

    fun markExecuted() {
        // commit is synchronous. After this call, start no longer returns early for CALLED,
        // RUNNING or PAUSED.
        val editor = sharedPreferences.edit()
        editor.putBoolean(executedKey, true)
        editor.commit()
        ErrorReporter(context, null, null, null).clearStored()
    }

    fun saveData(type: FD_DATA_TYPE) {
        // toJson returns null only for a null input, so any record passed here is written.
        val json = toJson(type)
        if (json != null) {
            val editor: SharedPreferences.Editor = sharedPreferences.edit()
            editor.putString(dataKey, json)
            editor.commit()
        }
    }

    fun reportWorkManagerError(error: String) {
        // Stores the error text with a FAILED status; the next start then calls restoreFailure
        // before enqueueing again.
        println("FSDK setWorkManagerError called with error: $error")
        val fdData = loadData()
        fdData.workManagerError = error
        fdData.workManagerStatus = WORKER_MANAGER_STATUS.FAILED
        saveData(fdData)
    }

    companion object {
        private fun sendMemDump(fdData: FD_DATA_TYPE, dataManager: FraudDataManager) {
            // Stops sampling and posts the profiler output to the base URL joined with the dump
            // path. Nothing is sent when the record has no access key.
            val output = MemoryProfiler.stopSampling()
            val data = MEM_DUMP_DATA()
            data.no_workers = output
            data.installationId = output?.installationId
            val requestHandler = HttpRequestHandler()
            val workerSessionId: String = fdData.workerSessionId
            val accessKey = fdData.accessKey
            val baseUrl =
                EnvironmentProperties(dataManager.context, fdData.build_env).getProperty("baseurl")
            val memDumpPath =
                EnvironmentProperties(dataManager.context, fdData.build_env).getProperty("memDumpPath")
            val url: String = baseUrl + memDumpPath
            if (accessKey != null) {
                requestHandler.postAnalytics(url, data, workerSessionId, accessKey)
            }
        }
    }
}
