package com.fenvorio.fraudsdk

import android.os.Looper
import androidx.work.WorkManager
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Start example (not a test): calls RNFDsdk as JavaScript would, against the running backend stand-in
 * (java stubs/fraud-server/FraudServer.java 18473), and prints what each promise resolved with.
 */
@RunWith(RobolectricTestRunner::class)
class FraudSdkExample {
    private val sdk = RNWrapper(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    private fun call(name: String, action: (PromiseImpl) -> Unit): String? {
        val promise = PromiseImpl()
        action(promise)
        println("RNFDsdk.$name -> $promise")
        return promise.value as String?
    }

    /**
     * The chain runs on WorkManager's own threads, with main-thread posts that Robolectric's paused main
     * looper runs only when idled (an app's looper runs them itself): idles it until every step has finished.
     */
    private fun awaitChain() {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline && listOf("WORKER STARTED", "uploadFD")
                .any { tag -> workManager.getWorkInfosByTag(tag).get().any { !it.state.isFinished } }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }

    @Test
    fun run() {
        call("start") { sdk.start("user-42", "session-1", "dev", true, it) }
        awaitChain()
        call("startWithUserId") { sdk.startWithUserId("user-42", "dev", false, it) }
        awaitChain()
        call("get") { sdk.get(it) }
    }
}
