/*
 * Pairs a nullable typed result with a nullable error string, but unlike the detail type it has no
 * worker status.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class FD_SUB_DATA_DETAIL_TYPE<T>(var result: T? = null, var error: String? = null)
