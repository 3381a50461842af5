/*
 * A peer's ID, name and role; the role may be null.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.models.role.HMSRole

data class HMSPeer(val peerId: String, val name: String, val hmsRole: HMSRole?)
