/*
 * Runs screen capture through a bound service. start() binds the service; once connected, the
 * connection callback keeps the service, starts capture with the projection permission data,
 * settings and video source, and launches a coroutine that calls endScreenShare each time the
 * service's end flow emits. stop() cancels that coroutine, stops capture, unbinds if a binding was
 * made and drops the service reference.
 */
package live.hms.video.media.tracks

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.services.HMSScreenCaptureService
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.VideoSource

internal class HMSScreenCapturer(
    private val context: Context,
    private val source: VideoSource,
    private val mediaProjectionPermissionResultData: Intent?,
    private val hmsVideoTrackSettings: HMSVideoTrackSettings,
    notification: Notification?,
    private val endScreenShare: () -> Unit
) : HMSCapturer {
    /**
     * Kept so stop() can cancel the end-flow collector, which would otherwise go on collecting
     * after the capturer is stopped.
     */
    private var endScreenshareJob: Job? = null

    private val screenShareCaptureIntent = Intent(context, HMSScreenCaptureService::class.java).apply {
        this.putExtra(HMSScreenCaptureService.NOTIFICATION_EXTRA, notification)
    }

    var capturerService: HMSScreenCaptureService? = null

    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Assumes the service hands back its LocalBinder; any other binder makes this cast
            // throw.
            val binder = service as HMSScreenCaptureService.LocalBinder
            capturerService = binder.getService()

            capturerService?.startCapture(mediaProjectionPermissionResultData, hmsVideoTrackSettings, source)

            // Ends the screen share once the service signals that capturing has ended
            endScreenshareJob = HMSCoroutineScope.launch {
                val captureService = capturerService ?: return@launch
                // When endFlow is null nothing is collected and the job ends without ever ending
                // the share.
                captureService.endFlow?.collect {
                    endScreenShare()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped; isBound stays set so stop() still unbinds.
            capturerService = null
        }
    }

    private fun startCapturer() {
        // bindService returns false when no binding is made, so stop() then skips unbindService.
        isBound = context.bindService(
            screenShareCaptureIntent,
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun start() {
        startCapturer()
    }

    override fun stop() {
        endScreenshareJob?.cancel()
        // Capture is stopped only after onServiceConnected has set capturerService; the binding is
        // released whenever it was made, so a connection that comes late starts no capture.
        capturerService?.stopCapturer()
        if (isBound) {
            context.unbindService(serviceConnection)
            // Reset so a second stop() does not unbind again.
            isBound = false
        }
        capturerService = null

        HMSLogger.v(TAG, "destroyed from capturer")
    }

    /**
     * @suppress
     */
    companion object {
        /** @suppress */
        const val TAG = "HMSScreenCapturer"
    }
}
