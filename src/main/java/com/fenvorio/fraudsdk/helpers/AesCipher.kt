/*
 * Encrypts strings with AES in ECB mode with PKCS5 padding, using a key derived from a secret
 * string. The result is returned as Base64 with no line breaks and no padding. Each encrypt call
 * first runs setKey, which stores the derived key in shared companion state. encrypt then reads
 * that state for the cipher.
 */
package com.fenvorio.fraudsdk.helpers

import android.util.Base64

import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class AesCipher {
    companion object  {
                /**
                 * Written by setKey and read by encrypt. It is null until the first setKey
                 * succeeds, and each later call replaces it.
                 */
                private var secretKeySpec: SecretKeySpec? = null
        private lateinit var keyBytes: ByteArray

        fun encrypt(strToEncrypt: String, secret: String): String? {
            try {
                setKey(secret)
                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
                // Callers decoding this output must accept Base64 that has no trailing '='
                // characters.
                return Base64.encodeToString(
                    cipher.doFinal(strToEncrypt.toByteArray(Charset.forName("UTF-8"))),
                    Base64.NO_WRAP or Base64.NO_PADDING
                )
            } catch (e: Exception) {
                // Any failure, including a key that was never set, is printed and ends as a null
                // return.
                println("Error while encrypting: $e")
            }
            return null
        }



        fun setKey(myKey: String) {
            val sha: MessageDigest
            try {
                keyBytes = myKey.toByteArray(Charset.forName("UTF-8"))
                sha = MessageDigest.getInstance("SHA-1")
                keyBytes = sha.digest(keyBytes)
                // SHA-1 gives 20 bytes, and copyOf(16) keeps the first 16. Any secret length
                // therefore becomes a 128-bit AES key.
                keyBytes = keyBytes.copyOf(16)
                secretKeySpec = SecretKeySpec(keyBytes, "AES")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }
}
