/*
 * Whether a track was degraded or restored.
 */
package live.hms.video.sdk.models.enums

enum class HMSTrackUpdate {
    TRACK_DEGRADED,
    TRACK_RESTORED
}
