package live.hms.video.sdk.managers.local.muteonphonecall

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.utils.HMSCoroutineScope

/**
 * Keeps the remote video tracks that currently have a sink and reports each sink change to
 * trackStatusChanged.
 */
internal class CentralTrackStatus(private val trackStatusChanged: TrackStatus): Closeable {

    /**
     * Map of trackId to Hms Remote Video Track
     * All the tracks are added,
     * when sinkAdded is fired tracks are removed from Map if
     * their sink is removed from the track.
     */
    private val videoTrackMap = ConcurrentHashMap<String, HMSRemoteVideoTrack>()

    override fun close() {
        videoTrackMap.clear()
    }


    /**
     * Returns a live view of the map's values, so it reflects later sink changes.
     */
    fun getAllActiveVideoTracks() = videoTrackMap.values

    /**
     * The map is updated at once, but the listener runs later on HMSCoroutineScope, so
     * notifications may arrive after further changes. A removal still notifies when the track was
     * not mapped.
     */
    fun sinkAdded(added: Boolean, track: HMSRemoteVideoTrack) {
        if(added) {
            videoTrackMap[track.trackId] = track
        } else {
            videoTrackMap.remove(track.trackId)
        }
        HMSCoroutineScope.launch {
            trackStatusChanged.trackStatusChanged(track.trackId, added)
        }
    }

}
