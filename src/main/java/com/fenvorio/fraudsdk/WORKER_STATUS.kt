/*
 * A worker's outcome: still pending, or finished as succeeded or failed.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
enum class WORKER_STATUS { PENDING, SUCCEEDED, FAILED }
