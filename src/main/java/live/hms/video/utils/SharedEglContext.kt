package live.hms.video.utils

import org.webrtc.EglBase

/**
 * One EGL context that all capturers share, made on first use.
 */
object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.create().eglBaseContext }
}
