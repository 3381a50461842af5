/*
 * Names a dev or prod environment, with UNKNOWN as a third value.
 */
package com.fenvorio.fraudsdk

import androidx.annotation.Keep

@Keep
enum class ENVIRONMENT_MODE { dev, prod, UNKNOWN }
