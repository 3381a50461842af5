/*
 * Hashes bytes with SHA-256 into single-line, unpadded Base64, and builds 16-character random
 * alphanumeric strings.
 */
package com.fenvorio.fraudsdk.helpers

import android.util.Base64

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DigestUtil {

    companion object  {
         private val ALGORITHM = "SHA-256"


        @Throws(Exception::class)
        fun hash(data: ByteArray): String {
            try {
                val digest = MessageDigest.getInstance(ALGORITHM)
                digest.update(data)
                return Base64.encodeToString(
                    digest.digest(),
                    Base64.NO_WRAP or Base64.NO_PADDING
                )
            } catch (e: NoSuchAlgorithmException) {
                // A missing SHA-256 provider is rewrapped as a plain Exception, which matches the
                // declared throws.
                throw Exception(e)
            }
        }

        fun randomAlphanumeric(): String {
            // Builds a pool of 62 characters: 26 lowercase letters, 26 uppercase letters and 10
            // digits.
            val charactersList = CharArray('z' - 'a' + 1) { 'a' + it } +
                    CharArray('Z' - 'A' + 1) { 'A' + it } +
                    CharArray('9' - '0' + 1) { '0' + it }
            return List(16) {
                // Each of the 16 positions is drawn on its own from the pool, so characters can
                // repeat.
                charactersList.random()
            }.joinToString("")
        }
    }
}
