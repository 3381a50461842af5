/*
 * Callback for an action: onSuccess when it completes, or onError with its HMSException.
 */
package live.hms.video.sdk

import live.hms.video.error.HMSException

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}
