/*
 * A width and height, in pixels when used as a capture size.
 */
package live.hms.video.media.settings

data class HMSVideoResolution(val width: Int, val height: Int)
