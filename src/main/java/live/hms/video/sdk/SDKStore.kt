/*
 * Keeps the room's state in concurrent maps keyed by ID. Tracks and server track data sit in
 * separate maps joined by track ID. getPeerByTrackId goes from the track data to its peer ID and
 * then to the peers map. It therefore returns null until both the track data and the peer are
 * stored. Each add replaces any entry with the same key.
 */
package live.hms.video.sdk

import java.util.concurrent.ConcurrentHashMap
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.TrackData
import live.hms.video.sdk.models.role.SubscribeDegradationParams

/**
 * The room as the SDK knows it: peers, RTC tracks, the server's track data (which says whose a track is)
 * and track metadata, each entry with the time it was added.
 */
class SDKStore {

    /**
     * The peer ID is stored beside the track data, which itself names only the track.
     */
    private class TrackDataEntry(val peerId: String, val trackData: TrackData, val addedOn: Long)

    private val peers = ConcurrentHashMap<String, HMSPeer>()
    private val tracks = ConcurrentHashMap<String, Pair<HMSTrack, Long>>()
    private val trackDataByTrackId = ConcurrentHashMap<String, TrackDataEntry>()
    /**
     * Keeps only the IDs of tracks that have metadata, not the metadata itself.
     */
    private val trackMetadata = ConcurrentHashMap.newKeySet<String>()
    private var subscribeDegradationParams: SubscribeDegradationParams? = null

    /**
     * Sizes of a concurrent map are a snapshot and may already be out of date when read.
     */
    val countPeers get() = peers.size
    val countTracks get() = tracks.size
    val countTracksMetadata get() = trackMetadata.size

    fun addPeer(peer: HMSPeer) {
        peers[peer.peerId] = peer
    }

    /**
     * addedOn defaults to the current wall-clock time in milliseconds. Adding the same track ID
     * again replaces both the track and its time.
     */
    fun addTrack(track: HMSTrack, addedOn: Long = System.currentTimeMillis()) {
        tracks[track.trackId] = Pair(track, addedOn)
    }

    fun addTrackData(peerId: String, trackData: TrackData, addedOn: Long = System.currentTimeMillis()) {
        // Keyed by the data's own track ID, so a second entry for the same track moves it to the
        // new peer.
        trackDataByTrackId[trackData.trackId] = TrackDataEntry(peerId, trackData, addedOn)
    }

    fun addTrackMetadata(trackId: String) {
        trackMetadata.add(trackId)
    }

    fun setSubscribeDegradationParams(params: SubscribeDegradationParams?) {
        subscribeDegradationParams = params
    }

    fun getSubscribeDegradationParams() = subscribeDegradationParams

    fun getPeerById(peerId: String): HMSPeer? = peers[peerId]

    /**
     * Null when either the track data or the peer it names is missing.
     */
    fun getPeerByTrackId(trackId: String): HMSPeer? = trackDataByTrackId[trackId]?.let { peers[it.peerId] }

    fun getTrackById(trackId: String): HMSTrack? = tracks[trackId]?.first

    fun getTrackDataById(trackId: String): TrackData? = trackDataByTrackId[trackId]?.trackData

    fun hasTrackMetadataFor(trackId: String) = trackMetadata.contains(trackId)

    fun forEachTrackWithTime(action: (HMSTrack, Long) -> Unit) {
        // Walks a live view of the map. Entries added or replaced meanwhile may or may not be
        // visited, and concurrent changes raise no exception.
        tracks.values.forEach { action(it.first, it.second) }
    }

    fun forEachTrackDataWithTime(action: (String, TrackData, Long) -> Unit) {
        trackDataByTrackId.values.forEach { action(it.peerId, it.trackData, it.addedOn) }
    }
}
