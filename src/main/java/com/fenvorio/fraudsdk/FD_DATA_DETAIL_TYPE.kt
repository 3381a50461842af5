/*
 * Wraps one typed result with a worker status that starts at PENDING and an optional error
 * message.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class FD_DATA_DETAIL_TYPE<T>(var result: T? = null, var workerStatus: WORKER_STATUS = WORKER_STATUS.PENDING, var error: String? = null)
