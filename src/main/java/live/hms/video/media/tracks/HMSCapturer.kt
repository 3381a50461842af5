/*
 * A capture source that the caller starts and stops.
 */
package live.hms.video.media.tracks

interface HMSCapturer {
    fun start()
    fun stop()
}
