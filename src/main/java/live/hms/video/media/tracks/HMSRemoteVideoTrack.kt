/*
 * A video track type that adds no members to HMSVideoTrack.
 */
package live.hms.video.media.tracks

class HMSRemoteVideoTrack(trackId: String, source: String) : HMSVideoTrack(trackId, source)
