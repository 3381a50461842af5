/*
 * Holds nullable network fields; @Keep stops code shrinkers from removing or renaming it.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class NETWORK_DETAILS_TYPE(
    var isFast: BOOL_STATUS? = null,
    var type: String? = null,
    var macAddress: String? = null
)
