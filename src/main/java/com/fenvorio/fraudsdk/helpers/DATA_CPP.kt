/*
 * Holds a nullable release version, brand and data string, and @Keep keeps it through code
 * shrinking.
 */
package com.fenvorio.fraudsdk.helpers

import androidx.annotation.Keep

@Keep
data class DATA_CPP(
    var releaseVersion: String? = null,
    var brand: String? = null,
    var data: String? = null
)
