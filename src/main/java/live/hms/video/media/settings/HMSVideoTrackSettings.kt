/*
 * Capture size, frame-rate cap and camera side for a video track; the front camera is the default.
 */
package live.hms.video.media.settings

data class HMSVideoTrackSettings(
    val resolution: HMSVideoResolution,
    val maxFrameRate: Int,
    val cameraFacing: CameraFacing = CameraFacing.FRONT
) {
    enum class CameraFacing {
        FRONT,
        BACK
    }
}
