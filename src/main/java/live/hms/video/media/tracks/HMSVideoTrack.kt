package live.hms.video.media.tracks

abstract class HMSVideoTrack(trackId: String, source: String) : HMSTrack(trackId, source) {
    // Set by subscribe degradation while the track's video is held back
    var isDegraded: Boolean = false
}
