/*
 * Pairs a nullable hmac string with a nullable raw string; both start as null, so either may be
 * missing.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class HMAC_DATA_TYPE(var hmac: String? = null, var raw: String? = null)
