/*
 * Makes blocking HTTP calls through one OkHttpClient per instance. fetchCryptoKeys builds a URL
 * and calls executeRequest to GET key material. It then parses the JSON into HMAC_DATA_TYPE and
 * returns its hmk and mk as CRYPTO_KEY_TYPE. postJson posts a JSON string and returns the response
 * body. postAnalytics serializes a MEM_DUMP_DATA object and posts it without reporting failures.
 * Each request sends request-id, accessKey and event_type DEVICE headers. The first two paths
 * throw on statuses of 300 and above.
 */
package com.fenvorio.fraudsdk.helpers

import androidx.annotation.Keep

import com.fenvorio.fraudsdk.MEM_DUMP_DATA
import com.google.gson.GsonBuilder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import java.io.IOException

class HttpRequestHandler {

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * This client is shared by all three request paths, so OkHttp can reuse pooled connections.
     */
    private var httpClient: OkHttpClient = OkHttpClient()

    /**
     * Perform a synchronous HTTP request for the HMAC keys and throw if not successful.
     * Returns null if the url, request id or version is missing.
     */
    @Throws(IOException::class, Exception::class)
    private fun executeRequest(url: String?, requestId:String?, releaseVersion:String?, accessKey: String): String? {
        // A null here reaches fetchCryptoKeys, where Gson parses it to null and the typed
        // assignment fails. fetchCryptoKeys then rethrows that failure as an Exception.
        if (requestId == null || releaseVersion == null || url == null) return null
        println("FSDK get hmac post started")
        val request = Request.Builder()
            .addHeader("app-version", releaseVersion)
            .addHeader("request-id", requestId)
            .addHeader("accessKey", accessKey)
            .addHeader("event_type", "DEVICE")
            .addHeader("Content-Type", "application/json")
            .url(url)
            .get()
            .build()

        val response = httpClient.newCall(request).execute()
        // The response is closed before throwing so that its connection is released.
        if (response.code >= 300) {
            response.close()
            throw Exception("$url" + "request failed with status code" + response.code)
        }
        // string() reads the whole body and closes it, and !! throws if there is no body.
        return response.body!!.string()
    }

    @Keep
    data class HMAC_DATA_TYPE (
        var hmk: String?,
        var requestId: String?,
        var mk: String?
    )
    @Throws(Exception::class)
     fun fetchCryptoKeys (releaseVersion: String, workerSessionId: String, brand: String, baseurl: String, path: String, accessKey: String, apiVersion: Int?): CRYPTO_KEY_TYPE {
        try {
            val url:String

            // Example: baseurl X, path "/keys" and apiVersion 2 give "X/v2/keys". With a null
            // apiVersion the path is appended directly, so any separator must come from the
            // inputs.
            if (apiVersion == null) {
             url =  baseurl + path
            } else {
             url =  "$baseurl/v$apiVersion$path"
            }

            val json = executeRequest(url, workerSessionId, releaseVersion, accessKey)
            val data: HMAC_DATA_TYPE = GsonBuilder().serializeNulls().create().fromJson(json, HMAC_DATA_TYPE::class.java)

            // toString() on a null field gives the text "null", so a missing key becomes the
            // string "null" rather than null.
            val hmacKey = data.hmk.toString()
            val mKey = data.mk.toString()

            return CRYPTO_KEY_TYPE(hmacKey, mKey)

        } catch (e: Exception) {
            // All failures, including status and parse errors, become a new Exception that carries
            // only the original's toString, so the original stack trace is lost.
            throw Exception(e.toString())
        }
    }

    @Keep
    data class CRYPTO_KEY_TYPE(var hmacKey: String?, var mKey: String?)

    /**
     * Post JSON payload and return the response body string
     */
    @Throws(IOException::class, Exception::class)
    fun postJson(url: String, json: String, requestId: String, accessKey: String): String {
        println("FSDK post started")
        val requestBody = json.toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .addHeader("request-id", requestId)
            .addHeader("accessKey", accessKey)
            .addHeader("event_type", "DEVICE")
            .addHeader("Content-Type", "application/json")
            .url(url)
            .post(requestBody)
            .build()
        val response = httpClient.newCall(request).execute()
        println("FSDK post done with code " + response.code)
        if (response.code >= 300) {
            response.close()
            throw Exception("$url" + "request failed with status code" + response.code)
        }
        return response.body!!.string()
    }

    /**
     * Fire-and-forget analytics dump
     */
    fun postAnalytics(url: String, data: MEM_DUMP_DATA, requestId: String, accessKey: String) {
        try {
            println("FSDK analytics post started")
            // serializeNulls writes null fields as explicit JSON nulls instead of leaving them
            // out.
            val payload = GsonBuilder().serializeNulls().create().toJson(data)
            val body = payload.toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .addHeader("request-id", requestId)
                .addHeader("accessKey", accessKey)
                .addHeader("event_type", "DEVICE")
                .addHeader("Content-Type", "application/json")
                .url(url)
                .post(body)
                .build()
            // use closes the response after reading its status code, and the body is never read.
            val respCode = httpClient.newCall(request).execute().use { it.code }
            println("FSDK analytics post done with code: $respCode")
        } catch (e: Exception) {
            // Failures are only printed, so callers get no sign that the post failed.
            println(e)
        }
    }
}
