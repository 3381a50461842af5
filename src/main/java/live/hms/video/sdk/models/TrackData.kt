package live.hms.video.sdk.models

/**
 * What the server said about a peer's track.
 */
data class TrackData(val trackId: String, val source: String)
