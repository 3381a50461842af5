/*
 * Updates the SDK reports; a Track update names the change, the track and its peer.
 */
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.enums.HMSTrackUpdate

sealed class SDKUpdate {
    data class Track(val type: HMSTrackUpdate, val track: HMSTrack, val peer: HMSPeer) : SDKUpdate()
}
