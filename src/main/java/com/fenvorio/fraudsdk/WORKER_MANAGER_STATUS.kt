/*
 * The states a work-manager run can report, from not started to success or failure.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
enum class WORKER_MANAGER_STATUS { NOT_STARTED, CALLED, RUNNING, PAUSED, SUCCESS, FAILED }
