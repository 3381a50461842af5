/*
 * Enforces a limit on how many subscribed remote videos stay undegraded. setVideoCount takes the
 * active tracks in the order VideoTrackPrioritization gives, keeps the first allowedVideos
 * restored and degrades the rest. A track's isDegraded flag is flipped only when it changes, and
 * each flip becomes a TRACK_DEGRADED or TRACK_RESTORED update. All updates go out in one
 * fireUpdates call. Every track's state is also fed to the analytics generator, which is flushed
 * at the end. getTotalVideos counts the active tracks from centralTrackStatus.
 */
package live.hms.video.connection.degredation

import java.util.ArrayList
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.utils.HMSLogger

internal class SubscribeVideoTrackDegrader(
    private val sdkStore: SDKStore,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val centralTrackStatus: CentralTrackStatus,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator,
    private val videoTrackPrioritization: VideoTrackPrioritization = VideoTrackPrioritization(centralTrackStatus::getAllActiveVideoTracks),
) : IVideoTrackDegrader {

    private val TAG = "ActiveVideoCounter"
    /**
     * A track already in the target state yields null, so no update is fired for it.
     */
    private fun changeTrackAndGetUpdate(isDegraded: Boolean, track: HMSRemoteVideoTrack): SDKUpdate.Track? {
        return if (shouldUpdate(isDegraded, track)) {
            // The flag is set before the store lookups, so it changes even when the peer or track
            // is missing and no update is returned.
            setDegraded(isDegraded, track)
            getUpdateForTrack(track, isDegraded)
        } else null
    }

    private fun getUpdateForTrack(track: HMSRemoteVideoTrack, isDegraded: Boolean): SDKUpdate.Track? {
        val trackUpdate = if (isDegraded) HMSTrackUpdate.TRACK_DEGRADED else HMSTrackUpdate.TRACK_RESTORED
        val peer = sdkStore.getPeerByTrackId(track.trackId) ?: return null
        val hmsTrack = sdkStore.getTrackById(track.trackId) ?: return null
        return SDKUpdate.Track(
            trackUpdate,
            hmsTrack,
            peer
        )
    }

    private fun setDegraded(isDegraded: Boolean, track: HMSVideoTrack) {
        track.isDegraded = isDegraded
    }

    private fun shouldUpdate(isDegraded: Boolean, track: HMSVideoTrack): Boolean {
        return isDegraded != track.isDegraded
    }

    override suspend fun getTotalVideos(): Int {
        HMSLogger.d(TAG, "Getting total videos")
        // mapIndexedNotNull never drops an index here, so the result equals the number of active
        // tracks; for example, four active tracks give 4.
        return centralTrackStatus.getAllActiveVideoTracks().mapIndexedNotNull { index, entry ->
            HMSLogger.d(TAG, "Including track " + entry)
            index
        }.count().also {
            HMSLogger.d(TAG, "Videos found: $it")
        }
    }

    override suspend fun setVideoCount(allowedVideos: Int) {
        // This function will sort tracks and set {allowedVideos} videos which are not degraded, note if allowed videos are more, restore them
        HMSLogger.d(TAG, "The allowed videos is $allowedVideos")
        val allTracks = videoTrackPrioritization.sortAddedVideoTracksByPriority(sdkStore)
        HMSLogger.d(TAG, "Tracks sorted by priority")
        val updates = ArrayList<SDKUpdate>()
        // With allowedVideos 2 and three sorted tracks, indices 0 and 1 are restored and index 2
        // is degraded; 0 or less degrades every track.
        allTracks.forEachIndexed { index, track ->
            if (index < allowedVideos) {
                // We add to updates only if there is change
                changeTrackAndGetUpdate(false, track)?.let { updates.add(it) }
                HMSLogger.d(TAG, "Setting not degraded")
                // Analytics get a sample for every track on every call, not only on change, which
                // is what advances a degraded track's count.
                subscribeDegradationAnalyticsGenerator.event(System.currentTimeMillis(), false, track.trackId)
            } else {
                changeTrackAndGetUpdate(true, track)?.let { updates.add(it) }
                HMSLogger.d(TAG, "Setting degraded")
                subscribeDegradationAnalyticsGenerator.event(System.currentTimeMillis(), true, track.trackId)
            }
            HMSLogger.d(TAG, "Degradation/Restoration applied.")
        }
        // All changes go out as one batch, possibly empty, before the analytics flush, which does
        // not wait.
        fireUpdates(updates)
        // Report
        subscribeDegradationAnalyticsGenerator.flush()
    }
}
