/*
 * Builds three encoded strings from fixed constants and string resources and turns them into plain
 * text with a character rotation. All three builders start with the same constant followed by
 * resource s1part2; the first then adds a second constant and s1part4, the second adds that
 * constant, s2part4 and a third constant, and the third adds a fourth constant. CloneDetector
 * decodes the first two as class names and the third as a meta-data key.
 */
package com.fenvorio.fraudsdk.clonedetect

import android.content.Context
import com.fenvorio.fraudsdk.R

internal class ObfuscatedStrings {
    companion object {
        // Obfuscated strings
        private const val OBFUSCATED_DA_STRING = "A4=@?6C]4=2DD6"
        private const val OBFUSCATED_BA_STRING = "4@>]2AA="
        private const val OBFUSCATED_CA_STRING = "<286|2?286Cw@@<"
        private const val OBFUSCATED_AA_STRING = "A4=@?6C]@C:8:?2=!24<286}2>6"

        fun buildFirstKey(context: Context): String {
            var key = buildString {
                append(encodedPrefix(key = "", context = context))
            }
            key = appendPart2(key, context)
            key += encodedSuffix(key, context)
            key = appendPart4(key, context)
            return key
        }

        fun buildSecondKey(context: Context): String {
            var key = buildString {
                append(encodedPrefix(key = "", context = context))
            }
            key = appendPart2(key, context)
            key += encodedSuffix(key, context)
            key = appendS2Part4(key, context)
            key += encodedMiddle(key, context)
            return key
        }

        fun buildThirdKey(context: Context): String {
            var key = buildString {
                append(encodedPrefix(key = "", context = context))
            }
            key = appendPart2(key, context)
            key += encodedTail(key, context)
            return key
        }

        /**
         * The encoded helpers ignore both arguments and return their constant.
         */
        fun encodedPrefix(key: String?, context: Context?): String {
            return OBFUSCATED_BA_STRING
        }

        fun appendPart2(key: String?, context: Context): String {
            // Resource parts are decoded together with the constants, so they must be stored in
            // the same rotated form.
            return key + context.getString(R.string.s1part2)
        }

        fun encodedSuffix(key: String?, context: Context?): String {
            return OBFUSCATED_DA_STRING
        }

        fun appendPart4(key: String?, context: Context): String {
            return key + context.getString(R.string.s1part4)
        }

        fun appendS2Part4(key: String?, context: Context): String {
            return key + context.getString(R.string.s2part4)
        }

        fun encodedMiddle(key: String?, context: Context?): String {
            return OBFUSCATED_CA_STRING
        }

        fun encodedTail(key: String?, context: Context?): String {
            return OBFUSCATED_AA_STRING
        }

        /**
         * The key argument is not used; the result depends only on encString.
         */
        fun decodeWith(encString: String?, key: String?): String? {
            return decode(encString)
        }

        /**
         * Shifts each non-space character 47 places within codes 33..126, wrapping by 94; for
         * example, code 100 becomes 147 and then 53, while spaces stay as they are. For characters
         * in 33..126, applying it twice restores the input, and null in gives null out.
         */
        fun decode(encString: String?): String? {
            if (encString == null) {
                return null
            }

            val length = encString.length
            val decodedStringBuilder = StringBuilder()

            for (i in 0 until length) {
                var chr = encString[i].code
                if (chr != 32) {
                    chr += 47
                    if (chr > 126) {
                        chr -= 94
                    }
                }
                decodedStringBuilder.append(chr.toChar())
            }

            return decodedStringBuilder.toString()
        }
    }
}
