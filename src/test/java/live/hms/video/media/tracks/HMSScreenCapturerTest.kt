/*
 * Checks that a screen capturer stopped before its capture service connects still unbinds: start
 * binds one service connection, and stop releases it without waiting for onServiceConnected.
 */
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSVideoResolution
import live.hms.video.media.settings.HMSVideoTrackSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoSource

@RunWith(RobolectricTestRunner::class)
class HMSScreenCapturerTest {

    @Test
    fun stopBeforeTheServiceConnectsReleasesTheBinding() {
        val app = RuntimeEnvironment.getApplication()
        // No native source is touched before the service connects
        val capturer = HMSScreenCapturer(app, VideoSource(0), null, HMSVideoTrackSettings(HMSVideoResolution(720, 1280), 15), null) {}
        capturer.start()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        // The bound and unbound counts show the single connection moving from bound to unbound.
        capturer.stop()
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }
}
