/*
 * Suspending callback telling that a track, by id, was added or removed.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

interface  TrackStatus {
    suspend fun trackStatusChanged(trackId: String, added: Boolean)
}
