/*
 * Two states for degradation: running or paused.
 */
package live.hms.video.sdk.managers

enum class DegradationRunState {
    RUNNING,
    PAUSED
}
