/*
 * Wraps a WebRTC camera capturer that feeds frames into a VideoSource, using HmsCameraEnumerator
 * when Camera2 is supported and Camera1Enumerator otherwise. On construction it resolves a device
 * id from the settings' facing, records that device's facing, creates the capturer and initializes
 * it with a SurfaceTextureHelper and the source's observer. start and setSettings match the
 * requested resolution and frame rate to the device's supported formats before applying them. All
 * switchCamera overloads end in the device-id version, which suspends until the WebRTC switch
 * handler reports back.
 */
package live.hms.video.media.tracks

import android.content.Context
import android.util.AndroidException

import java.util.NoSuchElementException

import kotlinx.coroutines.CompletableDeferred

import live.hms.video.error.ErrorFactory
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.settings.HMSVideoTrackSettings.CameraFacing
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.HmsCameraEnumerator
import live.hms.video.utils.SharedEglContext

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid.CaptureFormat.FramerateRange
import org.webrtc.CameraEnumerationAndroid.getClosestSupportedFramerateRange
import org.webrtc.CameraEnumerationAndroid.getClosestSupportedSize
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CameraVideoCapturer.CameraEventsHandler
import org.webrtc.CameraVideoCapturer.CameraSwitchHandler
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class HMSVideoCapturer(
    context: Context,
    source: VideoSource,
    settings: HMSVideoTrackSettings,
    private val analyticsEventsService: AnalyticsEventsService
) : HMSCapturer {
    var source: VideoSource = source
    /**
     * Must stay declared above enumerator and currentCameraDeviceId, because property initializers
     * run in order and getDeviceId reads settings.cameraFacing.
     */
    private var settings: HMSVideoTrackSettings = settings
    val surfaceTexture: SurfaceTextureHelper = SurfaceTextureHelper.create(
        LOCAL_CAMERA_CAPTURER_THREAD,
        SharedEglContext.context
    )

    private val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
        HmsCameraEnumerator(context)
    } else Camera1Enumerator(false)

    /**
     * Runs getDeviceId during construction, so a missing camera makes the constructor throw after
     * queuing a publish-fail analytics event.
     */
    private var currentCameraDeviceId: String = getDeviceId()

    private var currentCameraFace: CameraFacing =
        if (enumerator.isFrontFacing(currentCameraDeviceId)) CameraFacing.FRONT else CameraFacing.BACK

    private val capturer: CameraVideoCapturer =
        enumerator.createCapturer(currentCameraDeviceId, object : CameraEventsHandler {
            // Built once from the initial device id, so after a switch these log lines still name
            // the first camera.
            val logPrefix = "DeviceName=$currentCameraDeviceId CameraVideoCapturer.CameraEventsHandler."

            override fun onCameraError(errorDescription: String?) {
                HMSLogger.e(TAG, "${logPrefix}onCameraError: $errorDescription")
            }

            override fun onCameraDisconnected() {
                HMSLogger.d(TAG, "${logPrefix}onCameraDisconnected")
            }

            override fun onCameraFreezed(errorDescription: String?) {
                HMSLogger.d(TAG, "${logPrefix}onCameraFreezed: $errorDescription")
            }

            override fun onCameraOpening(cameraName: String?) {
                HMSLogger.d(TAG, "${logPrefix}onCameraOpening: $cameraName")
            }

            override fun onFirstFrameAvailable() {
                HMSLogger.d(TAG, "${logPrefix}onFirstFrameAvailable")
            }

            override fun onCameraClosed() {
                HMSLogger.d(TAG, "${logPrefix}onCameraClosed")
            }
        })

    init {
        capturer.initialize(surfaceTexture, context, source.capturerObserver)
    }

    /**
     * Flattens every supported format into a size list and a frame-rate range list, then lets the
     * WebRTC helpers pick the entry closest to the requested resolution and maxFrameRate.
     */
    private fun getClosestSizeAndFps(): Pair<Size, FramerateRange> {
        val cameraSizes = arrayListOf<Size>()
        val frameRateRanges = arrayListOf<FramerateRange>()
        val supportedFormats = enumerator.getSupportedFormats(currentCameraDeviceId)

        for (item in supportedFormats) {
            cameraSizes.add(Size(item.width, item.height))
            item.framerate.apply {
                frameRateRanges.add(FramerateRange(min, max))
            }
        }

        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported Sizes: $cameraSizes")
        HMSLogger.d(TAG, "[Device=$currentCameraDeviceId] Supported FrameRate Ranges: $frameRateRanges")

        val requiredSize = getClosestSupportedSize(
            cameraSizes,
            settings.resolution.width,
            settings.resolution.height
        )
        val requiredFps = getClosestSupportedFramerateRange(
            frameRateRanges, settings.maxFrameRate
        )

        HMSLogger.d(
            TAG,
            "[Device=$currentCameraDeviceId] Using Size=$requiredSize FrameRate Range=$requiredFps"
        )

        return Pair(requiredSize, requiredFps)
    }

    /**
     * Passes the requested resolution straight to the capturer without matching it to supported
     * sizes, and leaves settings unchanged, so getInputResolution still reports
     * settings.maxFrameRate afterwards.
     */
    fun changeInputFps(fps: Int) {
        capturer.changeCaptureFormat(
            settings.resolution.width,
            settings.resolution.height,
            fps
        )
    }

    /**
     * The default is read from settings at call time. first throws NoSuchElementException when no
     * device matches, including when the device list is empty; both failure paths queue and flush
     * an analytics event before rethrowing the built error.
     */
    fun getDeviceId(face: CameraFacing = settings.cameraFacing): String {
        try {
            return enumerator.deviceNames.first {
                when (face) {
                    CameraFacing.FRONT -> enumerator.isFrontFacing(it)
                    CameraFacing.BACK -> enumerator.isBackFacing(it)
                }
            }
        } catch (e: NoSuchElementException) {
            ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK,
                "camera",
                "No camera device found for $face among ${enumerator.deviceNames.contentToString()}"
            ).let {
                analyticsEventsService.queue(
                    AnalyticsEventFactory.videoPublishFail(it)
                ).flush()
                throw it
            }
        } catch (e: AndroidException) {
            ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                ErrorFactory.Action.TRACK,
                "camera",
                e.message.toString(),
                false
            ).let {
                analyticsEventsService.queue(
                    AnalyticsEventFactory.videoPublishFail(it)
                ).flush()
                throw it
            }
        }
    }

    /**
     * Reports the requested values, not the closest supported format that start actually uses.
     */
    fun getInputResolution(): Pair<Size, Int> =
        Pair(Size(settings.resolution.width, settings.resolution.height), settings.maxFrameRate)

    override fun start() {
        getClosestSizeAndFps().let {
            // Uses the upper end of the chosen frame-rate range as the capture frame rate.
            capturer.startCapture(it.first.width, it.first.height, it.second.max)
        }
    }

    override fun stop() {
        capturer.stopCapture()
    }

    internal suspend fun setSettings(settings: HMSVideoTrackSettings) {
        val oldSettings = this.settings
        // Assigned before the format check so that getClosestSizeAndFps reads the new resolution
        // and frame rate.
        this.settings = settings

        // The format is only renegotiated when resolution or maxFrameRate changed, so updates that
        // touch only other fields cost nothing here.
        if (settings.resolution != oldSettings.resolution
            || settings.maxFrameRate != oldSettings.maxFrameRate
        ) {
            getClosestSizeAndFps().let {
                capturer.changeCaptureFormat(it.first.width, it.first.height, it.second.max)
            }
        }

        if (settings.cameraFacing != oldSettings.cameraFacing) {
            // If no device has the new facing, getDeviceId throws here while this.settings already
            // holds the new values.
            switchCamera(settings.cameraFacing, null)
        }
    }

    /**
     * Toggles relative to currentCameraFace, which only changes after a switch completes. For
     * example, while FRONT is active a call asks for BACK.
     */
    suspend fun switchCamera(actionResultListener: HMSActionResultListener?) {
        switchCamera(
            when (currentCameraFace) {
                CameraFacing.FRONT -> CameraFacing.BACK
                CameraFacing.BACK -> CameraFacing.FRONT
            },
            actionResultListener
        )
    }

    suspend fun switchCamera(
        facing: CameraFacing,
        actionResultListener: HMSActionResultListener?
    ) {
        // May throw before any switch is attempted, so the listener is not called on that path.
        val deviceId = getDeviceId(facing)
        switchCamera(deviceId, actionResultListener)
    }

    suspend fun switchCamera(deviceId: String, actionResultListener: HMSActionResultListener?) {
        // The requested device is already active: nothing to switch, reported as a success.
        if (deviceId == currentCameraDeviceId) {
            HMSLogger.w(
                TAG,
                "switchCamera: Ignoring request to switch from $currentCameraDeviceId -> $deviceId"
            )
            actionResultListener?.onSuccess()
            return
        }

        // Completed with null on success, or with the error description on failure
        val deferredError = CompletableDeferred<String?>()
        // The callbacks run on the capturer's side; the listener is notified there, before this
        // coroutine resumes.
        capturer.switchCamera(object : CameraSwitchHandler {
            override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                // The stored device and facing follow the camera only once it has switched
                currentCameraDeviceId = deviceId
                // Facing comes from the capturer's report rather than from the requested facing.
                // For example, switching from front device "1" to "0" reporting false sets BACK.
                currentCameraFace = if (isFrontCamera) CameraFacing.FRONT else CameraFacing.BACK
                actionResultListener?.onSuccess()
                deferredError.complete(null)
            }

            override fun onCameraSwitchError(errorDescription: String) {
                actionResultListener?.onError(
                    ErrorFactory.TracksErrors.GenericTrack(
                        ErrorFactory.Action.TRACK,
                        errorDescription
                    )
                )
                deferredError.complete(errorDescription)
            }
        }, deviceId)

        // A failure is only logged here and is not rethrown, so callers learn of it solely through
        // the listener.
        deferredError.await()?.let {
            HMSLogger.e(TAG, "Implement onAction to be made aware of these. $it")
        }
    }

    companion object {
        /**
         * Thread name for the SurfaceTextureHelper that receives camera frames.
         */
        private const val LOCAL_CAMERA_CAPTURER_THREAD = "local-camera-capturer-thread"
        const val TAG = "HMSVideoCapturer"
    }
}
