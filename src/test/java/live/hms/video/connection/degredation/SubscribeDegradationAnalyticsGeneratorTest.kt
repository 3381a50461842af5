/*
 * Tests the subscribe-degradation analytics generator by reading, through ShadowLog, the messages
 * AnalyticsEventsService logs under its tag. A track's first degraded event opens a period and its
 * first non-degraded event closes it, and the period is reported with its start, end and total
 * degraded time once the call ends. A track still degraded when its sink goes away is reported as
 * removed. A service created at ERROR level drops these events. The plugin analytics are only
 * built and flushed, with no assertions.
 */
package live.hms.video.connection.degredation

import kotlinx.coroutines.runBlocking
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.DegradationAnalytics
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.VideoPluginAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SubscribeDegradationAnalyticsGeneratorTest {

    /**
     * Sent events can only be seen as log output, so the tests compare message text.
     */
    private fun sentEvents() = ShadowLog.getLogsForTag("AnalyticsEventsService").map { it.msg }

    private fun generator(level: HMSAnalyticsEventLevel) =
        SubscribeDegradationAnalyticsGenerator(DegradationAnalytics(AnalyticsEventsService(level)))

    @Test
    fun restorationReportsDegradedDurationAndRemovedTracks() {
        val generator = generator(HMSAnalyticsEventLevel.INFO)
        // Three degraded events, then a restored one
        generator.event(1000, true, "t1")
        generator.event(2000, true, "t1")
        generator.event(3000, true, "t1")
        // Only this first restored event closes the period, giving 4000 - 1000 = 3000 ms degraded.
        // The repeated degraded events keep start 1000, and the restored event at 5000 adds
        // nothing.
        generator.event(4000, false, "t1")
        generator.event(5000, false, "t1")
        // A degraded track whose sink goes away
        generator.event(6000, true, "t2")
        // Removing the sink (false) of a still-degraded track marks it is_removed=true in its
        // report.
        CentralTrackStatus(generator).sinkAdded(false, HMSRemoteVideoTrack("t2", "regular"))
        val deadline = System.currentTimeMillis() + 5000
        // Calls onCallEnded repeatedly for up to 5 s, 50 ms apart, until two events are logged.
        // The later check for exactly two shows that repeated calls do not resend.
        while (System.currentTimeMillis() < deadline) {
            runBlocking { generator.onCallEnded() }
            if (sentEvents().size >= 2) break
            Thread.sleep(50)
        }

        val events = sentEvents()
        assertEquals(2, events.size)
        assertTrue(events[0], events[0].contains("track_id=t1, start_time=1000, end_time=4000, total_degraded_time=3000, is_removed=false"))
        assertTrue(events[1], events[1].contains("track_id=t2, start_time=6000") && events[1].contains("is_removed=true"))
    }

    @Test
    fun eventsAboveTheServiceLevelAreDropped() {
        // At ERROR level the degradation event falls below the threshold, so nothing is logged.
        val generator = generator(HMSAnalyticsEventLevel.ERROR)
        generator.event(1000, true, "t1")
        generator.event(2000, false, "t1")
        runBlocking { generator.onCallEnded() }
        assertTrue(sentEvents().isEmpty())
    }

    @Test
    fun pluginAnalyticsBuildsAndFlushes() {
        // The test passes as long as neither call throws.
        VideoPluginAnalytics().apply {
            onStart()
            onError()
        }
    }
}
