package live.hms.video.utils

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs what a coroutine throws under tag, instead of letting it crash the thread it ran on.
 */
fun exceptionSurfacer(tag: String) = CoroutineExceptionHandler { _, throwable ->
    HMSLogger.e(tag, "Uncaught exception: $throwable")
}
