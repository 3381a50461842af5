/*
 * Declares a single mapping from a nullable string to a nullable string.
 */
package com.zalmeza.android.fingerprint.safe.mapper

internal interface StringMapper {
    fun map(value: String?): String?
}
