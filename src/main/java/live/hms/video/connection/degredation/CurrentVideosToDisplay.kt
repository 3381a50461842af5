/*
 * Pairs the most videos allowed on screen with the number shown now.
 */
package live.hms.video.connection.degredation

data class CurrentVideosToDisplay(val maxVideosToDisplay: Int, val numVideosToDisplay: Int)
