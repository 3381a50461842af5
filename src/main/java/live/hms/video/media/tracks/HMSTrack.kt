package live.hms.video.media.tracks

/**
 * source is where the track comes from, such as "regular" or "screen".
 */
abstract class HMSTrack(val trackId: String, val source: String) {
    override fun toString() = "${javaClass.simpleName}(trackId=$trackId, source=$source)"
}
