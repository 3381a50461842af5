/*
 * A role's name and its priority number.
 */
package live.hms.video.sdk.models.role

data class HMSRole(val name: String, val priority: Int)
