package com.fenvorio.fraudsdk.helpers

import androidx.annotation.Keep

import com.fenvorio.fraudsdk.MEM_DUMP_DATA
import com.google.gson.f_2

import h.a0
import h.c0
import h.d0
import h.y

import java.io.IOException

class HttpRequestHandler {

    private val jsonMediaType = y.e("application/json; charset=utf-8")
    private var httpClient: a0 = a0()

    /**
     * Perform a synchronous HTTP request for the HMAC keys and throw if not successful.
     * Returns null if the url, request id or version is missing.
     */
    @Throws(IOException::class, Exception::class)
    private fun executeRequest(url: String?, requestId:String?, releaseVersion:String?, accessKey: String): String? {
        if (requestId == null || releaseVersion == null || url == null) return null
        println("FSDK get hmac post started")
        val request = c0.a()
            .a("app-version", releaseVersion)
            .a("request-id", requestId)
            .a("accessKey", accessKey)
            .a("event_type", "DEVICE")
            .a("Content-Type", "application/json")
            .l(url)
            .d()
            .b()

        val response = httpClient.a(request).c()
        if (response.C() >= 300) {
            throw Exception("$url" + "request failed with status code" + response.C())
        }
        return response.b()!!.S()
    }

    @Keep
    data class HMAC_DATA_TYPE (
        var hmk: String?,
        var requestId: String?,
        var mk: String?
    )
    @Throws(Exception::class)
     fun fetchCryptoKeys (releaseVersion: String, workerSessionId: String, brand: String, baseurl: String, path: String, accessKey: String, integer: Int?): CRYPTO_KEY_TYPE {
        try {
            val url:String

            if (integer == null) {
             url =  baseurl + path
            } else {
             url =  "$baseurl/v$integer$path"
            }

            val json = executeRequest(url, workerSessionId, releaseVersion, accessKey)
            val data: HMAC_DATA_TYPE = f_2().c().b().k(json, HMAC_DATA_TYPE::class.java)

            val hmacKey = data.hmk.toString()
            val mKey = data.mk.toString()

            return CRYPTO_KEY_TYPE(hmacKey, mKey)

        } catch (e: Exception) {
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
        val requestBody = d0.c(jsonMediaType, json)

        val request = c0.a()
            .a("request-id", requestId)
            .a("accessKey", accessKey)
            .a("event_type", "DEVICE")
            .a("Content-Type", "application/json")
            .l(url)
            .h(requestBody)
            .b()
        val response = httpClient.a(request).c()
        println("FSDK post done with code " + response.C())
        if (response.C() >= 300) {
            throw Exception("$url" + "request failed with status code" + response.C())
        }
        return response.b()!!.S()
    }

    /**
     * Fire-and-forget analytics dump
     */
    fun postAnalytics(url: String, data: MEM_DUMP_DATA, requestId: String, accessKey: String) {
        try {
            println("FSDK analytics post started")
            val payload = f_2().c().b().t(data)
            val body = d0.c(jsonMediaType, payload)
            val request = c0.a()
                .a("request-id", requestId)
                .a("accessKey", accessKey)
                .a("event_type", "DEVICE")
                .a("Content-Type", "application/json")
                .l(url)
                .h(body)
                .b()
            val respCode = httpClient.a(request).c().C()
            println("FSDK analytics post done with code: $respCode")
        } catch (e: Exception) {
            println(e)
        }
    }
}
