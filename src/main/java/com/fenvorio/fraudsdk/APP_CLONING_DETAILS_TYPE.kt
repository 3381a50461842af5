/*
 * Holds whether app cloning was detected and the reasons found.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
data class APP_CLONING_DETAILS_TYPE(

    var detected:BOOL_STATUS?,
        var reasons: List<String>?,
)
