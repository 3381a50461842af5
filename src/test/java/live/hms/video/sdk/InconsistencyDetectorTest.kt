/*
 * Tests the detector that reports tracks in the SDK store that lack metadata or a peer. The store
 * holds one fully consistent track, one lone track added 6 s ago and one lone track added now.
 * Only the old track is past the grace period, so one run produces two consistency.failure events
 * for it, one for each missing kind. The detector then stops itself, ignores start until stop is
 * called, and reports again after a restart.
 */
package live.hms.video.sdk

import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.TrackData
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InconsistencyDetectorTest {

    private fun sentEvents() = ShadowLog.getLogsForTag("AnalyticsEventsService").map { it.msg }

    /**
     * Polls every 50 ms for up to 5 s and returns whatever has been logged, so any shortfall shows
     * in the caller's size assertion.
     */
    private fun awaitEvents(count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 5000
        while (sentEvents().size < count && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return sentEvents()
    }

    @Test
    fun reportsTrackWithoutMetadataOrPeerAfterGraceThenStops() {
        val store = SDKStore()
        val now = System.currentTimeMillis()
        // Consistent: a peer, its track data, the track and its metadata
        store.addPeer(HMSPeer("p1", "one", null))
        // Timestamps 6000 ms in the past put these entries beyond the grace period. The consistent
        // track shows that age alone triggers nothing.
        store.addTrackData("p1", TrackData("ok", "regular"), now - 6000)
        store.addTrack(HMSRemoteVideoTrack("ok", "regular"), now - 6000)
        store.addTrackMetadata("ok")
        // Alone for 6 s, past the grace
        store.addTrack(HMSRemoteVideoTrack("old", "regular"), now - 6000)
        // Alone, but still within the grace
        store.addTrack(HMSRemoteVideoTrack("fresh", "regular"), now)
        // Consistency failures are not filtered out at ERROR level.
        val detector = InconsistencyDetector(AnalyticsEventsService(HMSAnalyticsEventLevel.ERROR), store)

        detector.start()
        val events = awaitEvents(2)
        assertEquals(2, events.size)
        assertTrue(events[0], events.all { it.contains("consistency.failure") && it.contains("trackId=old") })
        assertTrue(events.any { it.contains("TrackMetadataMissing") } && events.any { it.contains("PeerMetadataMissing") })

        // The task ended itself after that batch, and a start while it is kept is ignored
        detector.start()
        Thread.sleep(1500)
        assertEquals(2, sentEvents().size)

        // After stop, the next start runs a fresh batch, which reports the old track's two
        // failures again for four in total.
        detector.stop()
        detector.start()
        assertEquals(4, awaitEvents(4).size)
        detector.stop()
    }
}
