package live.hms.video.utils

import android.util.Log

/**
 * The library's log: every message goes to android.util.Log under the caller's tag.
 */
object HMSLogger {
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
