/*
 * Groups nullable user, installation and session ids with a work manager status and its error
 * text, all defaulting to null.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class FD_DATA_RETURN_TYPE(var userId: String? = null, var installationId: String? = null, var appSessionId: String? = null, var workManagerStatus: WORKER_MANAGER_STATUS? = null, var workManagerError: String? = null)
