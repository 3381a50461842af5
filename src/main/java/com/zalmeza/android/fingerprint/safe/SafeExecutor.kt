/*
 * Runs a block and returns the fallback when it throws an Exception, while Errors still propagate.
 */
package com.zalmeza.android.fingerprint.safe

inline fun <T> runSafely(code: () -> T, fallback: T): T {
    return try {
        code()
    } catch (ignored: Exception) {
        fallback
    }
}
