/*
 * A three-valued flag that keeps "unknown" apart from a plain yes or no.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
enum class BOOL_STATUS { YES, NO, UNKNOWN }
