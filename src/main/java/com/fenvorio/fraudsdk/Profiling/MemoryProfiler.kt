/*
 * Samples device free memory and app heap headroom on a background Timer and appends both to one
 * shared MEM_DUMP_OUTPUT. startSampling resets the timer and output if a run has started before,
 * then schedules SamplingTask. stopSampling cancels the timer, records the elapsed time and
 * returns the collected output. All of this state lives in the companion object, so the whole
 * process shares one run.
 */
package com.fenvorio.fraudsdk.Profiling

import android.app.ActivityManager
import android.content.Context
import java.util.Timer
import java.util.TimerTask

class MemoryProfiler {
    companion object ProfilerControl {
        private var sampleTask: TimerTask? = null;
        private var timer = Timer();
        private var dumpOutput = MEM_DUMP_OUTPUT();

        /**
         * Runs on the Timer thread. Each tick appends to both vectors, adding null when a read
         * fails, so index i in each vector refers to the same tick.
         */
        class SamplingTask(private val context : Context): TimerTask() {
            override fun run() {
                dumpOutput.memUsageVector?.add(readAvailMemory(context))
                dumpOutput.heapUsageVector?.add(readHeapUsage())
            }
        }

        private fun readHeapUsage(): Long? {
            return try {
                val runtime = Runtime.getRuntime()
                val usedDifference: Long = runtime.totalMemory() - runtime.freeMemory()
                // Headroom left before the heap limit, in bytes. For example, max 256 MB, total
                // 100 MB and free 40 MB give 256 − 60 = 196 MB.
                runtime.maxMemory() - usedDifference
            } catch (e: Exception) {
                println(e.toString())
                null;
            }
        }

        private fun readAvailMemory(context: Context): Double? {
            try{
                var memInfo: ActivityManager.MemoryInfo =  ActivityManager.MemoryInfo()
                var activityManager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memInfo)
                // Converts bytes to GiB, so 3221225472 bytes gives 3.0.
                return memInfo.availMem.toDouble() / (1024 * 1024 * 1024)
            }
            catch(e: Exception){
                println(e.toString())
                return null;
            }

        }

        fun startSampling(context: Context, installationId: String?) {
            try {
                if(sampleTask != null){
                    timer.cancel();
                    // a cancelled Timer cannot schedule again
                    timer = Timer();
                    dumpOutput = MEM_DUMP_OUTPUT();
                }
                dumpOutput.startTime = System.currentTimeMillis();
                dumpOutput.installationId = installationId;
                sampleTask = ProfilerControl.SamplingTask(context);
                // The first sample comes after 10 ms and then one every 40 ms, about 25 samples
                // per second.
                if(timer != null) timer.schedule(sampleTask, 10, 40);
            }
            catch (e: Exception) {
                println(e.toString())
            }
        }
        fun stopSampling(): MEM_DUMP_OUTPUT {
            try {
                if(timer != null) timer.cancel();
                // Elapsed milliseconds since the last startSampling. The returned object is the
                // live output until the next startSampling replaces it.
                dumpOutput.maxDuration = System.currentTimeMillis() - dumpOutput.startTime;
                return dumpOutput;
            }
            catch (e: Exception) {
                println(e.toString())
                return MEM_DUMP_OUTPUT();
            }
        }
    }
}
