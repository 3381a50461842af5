/*
 * Computes an HMAC-SHA256 over raw bytes with a string key and returns it as single-line, unpadded
 * Base64.
 */
package com.fenvorio.fraudsdk.helpers

import android.util.Base64

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSigner {
    companion object {
        @Throws(Exception::class)
        fun sign(data: ByteArray, key: String): String {
            try {
                val alg = "HmacSHA256"
                val mac = Mac.getInstance(alg)
                // The UTF-8 bytes of the key are used as-is, with no hashing or truncation.
                val keyBytes = key.toByteArray(Charsets.UTF_8)
                val secretKey = SecretKeySpec(keyBytes, alg)
                mac.init(secretKey)
                                return Base64.encodeToString(
                    mac.doFinal(data),
                    Base64.NO_WRAP or Base64.NO_PADDING
                )
            } catch (e: Exception) {
                // Any failure is rethrown as a plain Exception whose message holds the original
                // stack trace as text. One example is an empty key, which SecretKeySpec rejects.
                throw Exception(e.stackTraceToString())
            }
        }
    }
}
