/*
 * Shares the screen as a bound service, in three steps. onBind keeps the notification from the
 * intent. startCapture moves the service into the foreground and feeds screen frames into the
 * given video source. stopCapturer, or the service's destruction, releases the capturer and its
 * texture helper and leaves the foreground. endFlow lets the owner learn that the system ended the
 * projection.
 */
package live.hms.video.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.games.playship.R
import kotlinx.coroutines.flow.MutableSharedFlow
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.SharedEglContext
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

/**
 * Foreground service that captures the screen through the media projection into a video source while
 * bound. The binding intent may carry the notification to show under NOTIFICATION_EXTRA.
 */
class HMSScreenCaptureService : Service() {

    /**
     * Binder for callers in the same process, which get the service object itself.
     */
    inner class LocalBinder : Binder() {
        fun getService(): HMSScreenCaptureService = this@HMSScreenCaptureService
    }

    private val binder = LocalBinder()
    private var notification: Notification? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Emits when the media projection stops; null until capture starts.
     */
    var endFlow: MutableSharedFlow<Unit>? = null
        private set

    override fun onBind(intent: Intent?): IBinder {
        @Suppress("DEPRECATION")
        notification = intent?.getParcelableExtra(NOTIFICATION_EXTRA)
        return binder
    }

    fun startCapture(
        mediaProjectionPermissionResultData: Intent?,
        settings: HMSVideoTrackSettings,
        source: VideoSource
    ) {
        // The projection may only be taken once the service is in the foreground
        val shown = notification ?: defaultNotification()
        // From Android Q on, the foreground start has to name the media-projection type before the
        // screen can be captured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, shown)
        }

        // With replay = 1, a collector that starts after the projection has ended still sees the
        // stop signal.
        val ended = MutableSharedFlow<Unit>(replay = 1)
        // Each capture gets a new flow, so an earlier session's stop signal never reaches the new
        // session's collectors.
        endFlow = ended
        // Frames arrive on a thread of this name, using the EGL context that all capturers share.
        val helper = SurfaceTextureHelper.create(CAPTURE_THREAD, SharedEglContext.context)
        surfaceTextureHelper = helper
        capturer = ScreenCapturerAndroid(mediaProjectionPermissionResultData, object : MediaProjection.Callback() {
            override fun onStop() {
                HMSLogger.d(TAG, "Media projection stopped")
                // tryEmit is used because onStop is not a coroutine and cannot suspend.
                ended.tryEmit(Unit)
            }
        }).apply {
            // Frames go to the source's capturer observer, which makes them the source's video.
            initialize(helper, applicationContext, source.capturerObserver)
            startCapture(settings.resolution.width, settings.resolution.height, settings.maxFrameRate)
        }
    }

    /**
     * Each release step is null-checked, so a repeated call, or one before startCapture, only
     * leaves the foreground.
     */
    fun stopCapturer() {
        // The capturer is stopped before it is disposed, and disposed before the texture helper it
        // draws into.
        capturer?.stopCapture()
        capturer?.dispose()
        capturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun defaultNotification(): Notification {
        // The same string serves as both the channel name and the notification text.
        val text = getString(R.string.hms_screenshare_notification_extra)
        // Channels exist from Android O on; creating the same channel ID again on later calls is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .build()
    }

    override fun onDestroy() {
        // Releases the capturer even when the owner unbound without stopping it first.
        stopCapturer()
        super.onDestroy()
    }

    companion object {
        /**
         * Key under which the binding intent may carry a Notification parcelable.
         */
        const val NOTIFICATION_EXTRA = "hms_screenshare_notification_extra"
        private const val TAG = "HMSScreenCaptureService"
        private const val CHANNEL_ID = "hms_screenshare"
        /**
         * A fixed ID, so every foreground start replaces the same notification.
         */
        private const val NOTIFICATION_ID = 1
        private const val CAPTURE_THREAD = "ScreenCapturerThread"
    }
}
