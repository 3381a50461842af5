/*
 * Robolectric tests of the fraud SDK's React Native wrapper, with a MockWebServer serving as its
 * backend. setUp starts WorkManager with a synchronous executor and starts the server on the port
 * named in the dev properties' baseurl. The dispatcher records every request with its body and
 * answers each key request with a fresh mk, stored under the request id, which decrypt later uses
 * to open the uploaded payload. Tests of the whole chain call start, then awaitChain, then read
 * the SDK's stored state through FraudDataManager and its SharedPreferences. Tests of one worker
 * seed stored data and run that worker through TestListenableWorkerBuilder.
 */
package com.fenvorio.fraudsdk

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.fenvorio.fraudsdk.Logger.WORKER_FAILED_DATA_TYPE
import com.fenvorio.fraudsdk.workmanager.workers.ApkSignatureWorker
import com.fenvorio.fraudsdk.workmanager.workers.DebugCheckWorker
import com.fenvorio.fraudsdk.workmanager.workers.FetchInstallerWorker
import com.fenvorio.fraudsdk.workmanager.workers.InitWorker
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileNotFoundException
import java.net.InetAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class RNWrapperTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own wrapper, server,
     * request log and issued keys.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val sdk = RNWrapper(ReactApplicationContext(app))
    /**
     * The paths, accessKey and baseurl used by the dispatcher and the assertions are read from
     * this asset, so they follow whatever the dev settings hold.
     */
    private val dev = Properties().apply { load(app.assets.open("fSecure.dev.properties")) }
    private val server = MockWebServer()

    /** Backend on the dev settings' port: keys per request id, failing on demand. */
    private val issuedMk = mutableMapOf<String, String>()
    /**
     * Each request is paired with its body, read once as UTF-8 when it arrives, because tests
     * inspect the bodies after the dispatcher has returned.
     */
    private val received = mutableListOf<Pair<RecordedRequest, String>>()
    /**
     * When true, key requests no longer match their branch and get the final 500.
     */
    private var failKeys = false
    /**
     * When true, error reports are answered with 500 instead of an empty 200.
     */
    private var failErrors = false

    @Before
    fun setUp() {
        // Runs before every test, so WorkManager.getInstance in the SDK and in awaitChain returns
        // this test instance with its synchronous executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server.dispatcher = object : Dispatcher() {
            // MockWebServer dispatches on its own threads while the test reads the log, so both
            // sides lock on received. A request is logged before its answer is chosen, so refused
            // requests are recorded too. A missing request-id header becomes the text "null".
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(received) {
                received.add(request to request.body.readUtf8())
                val id = request.getHeader("request-id").toString()
                when {
                    // A key request must match the /v2-prefixed path and the accessKey from the
                    // dev settings. A wrong key, or failKeys, drops it through to the final 500.
                    request.path == "/v2" + dev["hMacPath"] && !failKeys && request.getHeader("accessKey") == dev["accessKey"] -> {
                        val mk = UUID.randomUUID().toString()
                        issuedMk[id] = mk
                        MockResponse().setBody("""{"hmk":"${UUID.randomUUID()}","requestId":"$id","mk":"$mk"}""")
                    }
                    // This branch comes before the accepting branch below; in the other order the
                    // error path would always get 200.
                    request.path == dev["errorpath"] && failErrors -> MockResponse().setResponseCode(500)
                    // Data uploads, error reports and memory dumps get an empty 200.
                    request.path in listOf("/v2" + dev["datapath"], dev["errorpath"], dev["memDumpPath"]) -> MockResponse()
                    else -> MockResponse().setResponseCode(500)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), dev.getProperty("baseurl").substringAfterLast(':').toInt())
    }

    @After
    fun tearDown() {
        // The server is shut down and the test WorkManager's database is closed, so the next test
        // can bind the same port and start WorkManager again.
        server.shutdown()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /**
     * Matches paths exactly and returns a snapshot taken under the lock.
     */
    private fun requests(path: String) = synchronized(received) { received.filter { it.first.path == path } }

    private fun stored() = FraudDataManager(app).loadData()

    /**
     * The preference file and key names are used as they stand in the SDK's storage.
     */
    private fun executed() = app.getSharedPreferences("FD_PRERENCE_KEY", 0).getBoolean("FD_EXECUTED_SUCCESSFULLY_KEY", false)

    /**
     * Gives null when nothing was ever written; the resend test expects the text "null" once the
     * report has been cleared.
     */
    private fun storedFailure() = app.getSharedPreferences("FD_ERROR_PRERENCE_KEY", 0).getString("FD_ERROR_PREFERENCE_DATA", null)

    /** Part of the chain runs on coroutine threads; the main looper takes WorkManager's posts. */
    private fun awaitChain() {
        val workManager = WorkManager.getInstance(app)
        val deadline = System.currentTimeMillis() + 30_000
        // The loop ends only when no work tagged "WORKER STARTED" or "uploadFD" is unfinished, and
        // it returns at once if none was enqueued. Each pass idles the main looper so that
        // WorkManager's posts run. After 30 s the assertion fails the test.
        while (listOf("WORKER STARTED", "uploadFD").any { tag -> workManager.getWorkInfosByTag(tag).get().any { !it.state.isFinished } }) {
            assertTrue("chain did not finish", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Always uses the "dev" environment, with true as the fourth argument; the promise is returned
     * so tests can read what it resolved with.
     */
    private fun start(userId: String, sessionId: String?): PromiseImpl =
        PromiseImpl().also { sdk.start(userId, sessionId, "dev", true, it) }

    private fun decrypt(data: String, mk: String): String {
        // The AES-128 key is the first 16 of the 20 bytes of the SHA-1 digest of mk. The payload
        // is Base64-decoded and then decrypted with ECB and PKCS5 padding.
        val key = MessageDigest.getInstance("SHA-1").digest(mk.toByteArray()).copyOf(16)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        return String(cipher.doFinal(Base64.getDecoder().decode(data)))
    }

    @Test
    fun startRunsTheChainAndUploadsEncryptedWithTheIssuedKey() {
        val promise = start("user-1", "session-1")
        // promise.value is read at once, without waiting, so start must resolve before it returns,
        // with the stored data as JSON.
        val resolved = FraudDataManager(app).fromJson(promise.value as String)
        assertEquals("user-1", resolved.userId)
        assertEquals("session-1", resolved.appSessionId)
        awaitChain()

        val data = stored()
        assertEquals(WORKER_MANAGER_STATUS.SUCCESS, data.workManagerStatus)
        assertTrue(executed())
        assertEquals(1, data.successCounter)
        // The fingerprint must be exactly 64 lowercase hex characters; a missing result becomes
        // "", which fails the match.
        assertTrue(data.deviceFingerprint.result?.fingerprint.orEmpty().matches(Regex("[0-9a-f]{64}")))
        // single() also asserts that exactly one key request and exactly one upload were made.
        // Both carry the run's workerSessionId as request-id, which ties the upload to the key
        // issued for it.
        val keyRequest = requests("/v2" + dev["hMacPath"]).single().first
        assertEquals(data.workerSessionId, keyRequest.getHeader("request-id"))
        val upload = requests("/v2" + dev["datapath"]).single()
        assertEquals(data.workerSessionId, upload.first.getHeader("request-id"))
        val encrypted = JsonParser.parseString(upload.second).asJsonObject["data"].asString
        // getValue throws if no key was issued under that session id.
        val plain = JsonParser.parseString(decrypt(encrypted, issuedMk.getValue(data.workerSessionId))).asJsonObject
        assertEquals("user-1", plain["userId"].asString)
        assertEquals(data.installationId, plain["installationId"].asString)
        // The plaintext holds accessKey and mKey as explicit JSON nulls, not as missing fields.
        assertTrue(plain["accessKey"].isJsonNull && plain["mKey"].isJsonNull)
        // memDump is ON in dev: the first run's memory samples go to the analytics endpoint
        val dump = JsonParser.parseString(requests(dev.getProperty("memDumpPath")).single().second).asJsonObject
        // Unlike the key and data paths, the memDumpPath is used without the /v2 prefix.
        assertEquals(data.installationId, dump["installationId"].asString)
    }

    @Test
    fun getResolvesWithTheStoredData() {
        // The saved data is written directly, so get's answer comes from storage alone, with no
        // run of the chain.
        FraudDataManager(app).saveData(FD_DATA_TYPE(userId = "user-2", workManagerStatus = WORKER_MANAGER_STATUS.SUCCESS))
        val promise = PromiseImpl()
        sdk.get(promise)
        val data = FraudDataManager(app).fromJson(promise.value as String)
        assertEquals("user-2", data.userId)
        assertEquals(WORKER_MANAGER_STATUS.SUCCESS, data.workManagerStatus)
    }

    @Test
    fun secondStartWhileCalledReturnsEarly() {
        // A stored CALLED status makes start return early: no work tagged "WORKER STARTED", no
        // request to the server, and a resolve with the stored user "first" rather than "second".
        FraudDataManager(app).saveData(FD_DATA_TYPE(userId = "first", workManagerStatus = WORKER_MANAGER_STATUS.CALLED))
        val promise = start("second", null)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("WORKER STARTED").get().isEmpty())
        assertEquals(0, server.requestCount)
        assertEquals("first", FraudDataManager(app).fromJson(promise.value as String).userId)
    }

    @Test
    fun initFailsWithTheMessageOfAMissingProperty() {
        // getAssets throws, so InitWorker cannot read its properties, while the seeded data still
        // says build_env "dev".
        val noSettings = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = throw FileNotFoundException("fSecure.dev.properties")
        }
        FraudDataManager(app).saveData(FD_DATA_TYPE(build_env = "dev"))
        val result = TestListenableWorkerBuilder<InitWorker>(noSettings).build().startWork().get()
        assertEquals(ListenableWorker.Result.failure(), result)
        // The stored error names the missing baseurlFD setting, and the status becomes FAILED.
        assertEquals("baseurlFD system properties not set properly", stored().workManagerError)
        assertEquals(WORKER_MANAGER_STATUS.FAILED, stored().workManagerStatus)
    }

    @Test
    fun failedErrorReportIsPersistedAndResentByTheNextStart() {
        // With keys and error reports both failing, the chain fails and its error report cannot be
        // delivered, so the report is kept in preferences.
        failKeys = true
        failErrors = true
        start("user-3", null)
        awaitChain()
        assertEquals(WORKER_MANAGER_STATUS.FAILED, stored().workManagerStatus)
        val persisted = Gson().fromJson(storedFailure(), WORKER_FAILED_DATA_TYPE::class.java)
        assertNotNull(persisted)
        assertTrue(persisted.error!!.contains("status code500"))

        failKeys = false
        failErrors = false
        start("user-3", null)
        // Read before awaitChain: the second start resends the stored report at once, so there are
        // two reports, the refused first attempt and the resend.
        val reports = requests(dev.getProperty("errorpath"))
        assertEquals(2, reports.size)
        val resent = Gson().fromJson(reports[1].second, WORKER_FAILED_DATA_TYPE::class.java)
        // The resend carries the stored requestId and error unchanged.
        assertEquals(persisted.requestId, resent.requestId)
        assertEquals(persisted.error, resent.error)
        awaitChain()
        assertEquals("null", storedFailure())
        assertEquals(WORKER_MANAGER_STATUS.SUCCESS, stored().workManagerStatus)
    }

    @Test
    fun apkSignatureIsSignedWithTheIssuedHmacKey() {
        // The seeded data gives the worker an HMAC key and a raw signature to sign; successCounter
        // is 1 and apkSignature has SUCCEEDED.
        FraudDataManager(app).saveData(FD_DATA_TYPE(successCounter = 1, hmacKey = "hmac-key",
            apkSignature = FD_DATA_DETAIL_TYPE(workerStatus = WORKER_STATUS.SUCCEEDED), apkSignatureWithoutHM = "raw-signature"))
        val output = TestListenableWorkerBuilder<ApkSignatureWorker>(app).build().startWork().get().outputData
        val signature = Gson().fromJson(output.getString("apkSignature"), HMAC_DATA_TYPE::class.java)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("hmac-key".toByteArray(), "HmacSHA256")) }
        // The expected value is the Base64 of HMAC-SHA256 without padding: a 32-byte MAC gives 43
        // characters instead of 44.
        assertEquals(Base64.getEncoder().withoutPadding().encodeToString(mac.doFinal("raw-signature".toByteArray())), signature.hmac)
        assertEquals("raw-signature", signature.raw)
    }

    @Test
    fun installerIsThePackageNameOfTheInstallingStore() {
        // The same package is given as both the initiating and the installing package; the
        // worker's "installer" output must be that package.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        val output = TestListenableWorkerBuilder<FetchInstallerWorker>(app).build().startWork().get().outputData
        assertEquals("com.android.vending", output.getString("installer"))
    }

    @Test
    fun debugBuildIsFoundWhenTheApplicationIdHasASuffix() {
        // Only the package name is overridden, to the app id with a ".debug" suffix, and the
        // worker must report "YES".
        val debugId = object : ContextWrapper(app) {
            override fun getPackageName() = "com.games.playship.debug"
        }
        val output = TestListenableWorkerBuilder<DebugCheckWorker>(debugId).build().startWork().get().outputData
        assertEquals("YES", output.getString("isDebugable"))
    }
}
