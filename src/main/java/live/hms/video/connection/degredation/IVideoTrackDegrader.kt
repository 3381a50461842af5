/*
 * Suspend calls that read the total video count and set how many are allowed.
 */
package live.hms.video.connection.degredation

interface IVideoTrackDegrader {
    suspend fun getTotalVideos(): Int

    suspend fun setVideoCount(allowedVideos: Int)
}
