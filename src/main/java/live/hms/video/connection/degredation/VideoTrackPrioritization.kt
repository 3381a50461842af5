/*
 * Orders the active remote video tracks for degradation: screenshare tracks come first, then the
 * rest, and within each group higher role priority comes first. Each track is wrapped with its
 * screenshare flag and role priority, sorted with trackComparator and then unwrapped.
 */
package live.hms.video.connection.degredation

import java.util.Comparator
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.SDKStore

class VideoTrackPrioritization(
    private val getAllActiveVideoTracks: () -> Collection<HMSRemoteVideoTrack>
) {

    data class TrackSorting(
        val id: String,
        val isScreenshare: Boolean,
        val priority: Int,
        val track: HMSRemoteVideoTrack
    )

    fun sortAddedVideoTracksByPriority(sdkStore: SDKStore): List<HMSRemoteVideoTrack> {
        return getAllActiveVideoTracks().map { track ->
            TrackSorting(
                track.trackId,
                isScreenshareTrack(track),
                getTrackRolePriority(sdkStore, track),
                track
            )
        }.sortedWith(trackComparator).map {
            it.track
        }
    }

    private fun getTrackRolePriority(store: SDKStore, track: HMSTrack): Int {
        // A track whose peer or role is not found ranks as priority 0.
        return store.getPeerByTrackId(track.trackId)?.hmsRole?.priority ?: 0
    }

    private fun isScreenshareTrack(track: HMSTrack): Boolean {
        return track.source == "screen"
    }

    /**
     * A screenshare always sorts ahead of a camera track, whatever its priority. Between two
     * tracks of the same kind, priorities 5 and 2 give -3, which puts the 5 first.
     */
    val trackComparator = Comparator<TrackSorting> { t, u ->
        when {
            t.isScreenshare && u.isScreenshare -> {
                u.priority - t.priority
            }
            t.isScreenshare -> {
                -1
            }
            u.isScreenshare -> {
                1
            }
            else -> {
                u.priority - t.priority
            }
        }
    }
}
