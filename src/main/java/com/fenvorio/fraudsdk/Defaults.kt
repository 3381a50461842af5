/*
 * Supplies one fixed placeholder string for values a caller leaves unset.
 */
package com.fenvorio.fraudsdk

private val notSetValue: String = "NOT_SET"

fun getDefaultValue(): String {
    return notSetValue
}
