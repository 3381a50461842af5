/*
 * Uploads the collected fraud data as a network step and then advances successCounter, which
 * StoreLoaderWorker reads to decide whether to skip validation. doWork parses the forwarded
 * request string, and buildPayload strips keys and hashes from a copy of it. That copy is
 * encrypted with AES under fd.mKey, wrapped in REQUEST_DATA_STRING_V2 and posted to a URL
 * versioned by serverApiVerssion. When memDump is "ON", stopMemDump posts profiler samples and
 * adds one to the counter. Otherwise, incrementCounter sets it straight to 3. Each helper
 * re-parses requestString, so the fields cleared for the upload are never saved.
 */
package com.fenvorio.fraudsdk.workmanager.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.GsonBuilder
import com.fenvorio.fraudsdk.BOOL_STATUS
import com.fenvorio.fraudsdk.getDefaultValue
import com.fenvorio.fraudsdk.EnvironmentProperties
import com.fenvorio.fraudsdk.FraudDataManager
import com.fenvorio.fraudsdk.MEM_DUMP_DATA
import com.fenvorio.fraudsdk.Profiling.MEM_DUMP_OUTPUT
import com.fenvorio.fraudsdk.Profiling.MemoryProfiler
import com.fenvorio.fraudsdk.helpers.AesCipher
import com.fenvorio.fraudsdk.helpers.HttpRequestHandler

class Upload(appContext: Context, workerParams: WorkerParameters):
    Worker(appContext, workerParams) {
    private val context = appContext

    /**
     * Despite its name, this sets successCounter to 3 rather than adding one. After a single run
     * without memory dumping, the counter already reaches the limit that doWork checks.
     */
    private fun incrementCounter(requestString: String) {
        val fm = FraudDataManager(context)
        val fd = fm.fromJson(requestString)
        if(fd != null) {
            fd.successCounter = 3
            println("FSDK (fun incrementCounter) successCounter incremented : "+fd.successCounter)
            fm.saveData(fd)
        }
    }

    /**
     * Works on a freshly parsed copy that is never saved, so clearing fields here affects only the
     * upload. It returns null only when requestString cannot be parsed.
     */
    private fun buildPayload(requestString: String): String? {

        val fm = FraudDataManager(context)
        val fd = fm.fromJson(requestString)
        if(fd != null) {
            fd.accessKey = null
            fd.allDataHash = null
            fd.allPackagesHash = null
            fd.apkSignatureWithoutHM = null
            fd.hmacKey = null
            fd.sdkHashStringWithoutHM = null
            fd.mKey = null
            //remove userId of default value and unknown value
            if(fd.userId == getDefaultValue() || fd.userId == BOOL_STATUS.UNKNOWN.toString())
                fd.userId = null
            if(fd.appSessionId == getDefaultValue())
                fd.appSessionId = null
            val uploadStr: String? = fm.toJson(fd)
            // The unencrypted payload is printed only when print_logs is set.
            if(fd.print_logs)
                println("FSDK Upload: "+uploadStr)
            return uploadStr
        } else
            return null

    }

    /**
     * Exceptions are caught and printed, so a memory-dump failure never fails the upload. If one
     * occurs before the increment, though, the counter is neither advanced nor saved.
     */
    private fun stopMemDump(requestString: String) {
        try {
            val fm = FraudDataManager(context)
            val fd = fm.fromJson(requestString)
            if (fd != null) {

                val successCounter = fd.successCounter
                val memDumpData = MEM_DUMP_DATA()

                val dumpdata: MEM_DUMP_OUTPUT = MemoryProfiler.stopSampling()

                memDumpData.installationId = dumpdata.installationId
                // Counter 0 stores the sample as all_workers and keeps its maxDuration, and
                // counter 1 stores it as less_cpu_intense_workers. Counter 2 sends nothing and
                // only increments.
                if (successCounter == 0) {
                    memDumpData.all_workers = dumpdata
                    fd.memDumpDuration = dumpdata.maxDuration
                } else if(successCounter == 1) {
                    memDumpData.less_cpu_intense_workers = dumpdata
                }

                if(successCounter == 0 || successCounter == 1) {
                    val workerSessionId = fd.workerSessionId

                    val accessKey = fd.accessKey

                    val baseurl =
                        EnvironmentProperties(context, fd.build_env).getProperty("baseurl")
                    val memDumpPath =
                        EnvironmentProperties(context, fd.build_env).getProperty("memDumpPath")
                    val memDumpUrl = baseurl + memDumpPath

                    // Without an accessKey the post is skipped, but the counter is still
                    // incremented and saved below.
                    if (accessKey != null) {
                        val httpHandler = HttpRequestHandler()
                        httpHandler.postAnalytics(memDumpUrl, memDumpData, workerSessionId, accessKey)
                    }
                }

                // Across runs the counter goes 0 to 1, 1 to 2, then 2 to 3. At 3, doWork calls
                // neither helper.
                fd.successCounter = fd.successCounter + 1
                println("FSDK (fun stopMemDump) successCounter incremented : "+fd.successCounter)

                //Save data
                fm.saveData(fd)
            }
        } catch (e: Exception) {
            println(e.stackTrace)
        }
    }

    override fun doWork(): Result {
        try {

            println("FSDK upload started")
            // Missing input, unparsable JSON or a null workerSessionId throws into the catch,
            // which calls onFailed and fails the work.
            val requestString = inputData.getString("requestString") ?: throw Exception("fd data not found")

            val fm = FraudDataManager(context)
            val fd = fm.fromJson(requestString) ?: throw Exception("fd data not found")

            val workerSessionId = fd.workerSessionId ?: throw Exception("fd data not found")

            val httpHandler = HttpRequestHandler()

            val accessKey = fd.accessKey
            if(accessKey == null) {
                FraudDataManager(context).onFailed("accessKeyFD system properties not set properly")
                return Result.failure()
            }

            val requestDataString: String?

            val plainText = buildPayload(requestString)

            // If the payload or mKey is null, nothing is posted. The counter update still runs,
            // and the work still succeeds.
            if (plainText != null && fd.mKey!= null) {
                val encText = AesCipher.encrypt( plainText, fd.mKey!!)

                val baseurl = EnvironmentProperties(context, fd.build_env).getProperty("baseurl")
                val apipath = EnvironmentProperties(context, fd.build_env).getProperty("datapath")

                val serverApi = fd.serverApiVerssion
                // For example, serverApi 2 and an apipath of "/data" give baseurl followed by
                // "/v2/data".
                val finalDataUrl = baseurl + "/v" + serverApi + apipath
                val encryptedPayload = REQUEST_DATA_STRING_V2(encText, fd.releaseVersion, fd.sdkVersion)

                // serializeNulls keeps a null releaseVersion or sdkVersion in the JSON as an
                // explicit null instead of dropping the field.
                requestDataString = GsonBuilder().serializeNulls().create().toJson(encryptedPayload)
                if(fd.print_logs)
                    println("FSDK Upload Enc: "+requestDataString)
                httpHandler.postJson(finalDataUrl, requestDataString, workerSessionId, accessKey)

            } else {
                println("FSDK upload error: requestDataString is empty")
            }

            //Mem dump request
            if (EnvironmentProperties(context, fd.build_env).getProperty("memDump") == "ON" && fd.successCounter < 3) {
                stopMemDump(requestString)
            } else if(fd.successCounter < 3) {
                incrementCounter(requestString)
            }

            return Result.success()
        } catch (e: Throwable) {
            // Any throwable, including one from postJson, is recorded as a failure, and the work
            // ends with Result.failure.
            FraudDataManager(context).onFailed(e.toString())
            println("FSDK upload error")
            println("FSDK upload $e")
            return Result.failure()
        }
    }

}
