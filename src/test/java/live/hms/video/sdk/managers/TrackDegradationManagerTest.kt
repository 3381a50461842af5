/*
 * Tests subscribe-side video degradation against a real SDK store in which each peer publishes one
 * video with a sink. One test runs TrackDegradationManager in real time with packet loss climbing
 * every 100 ms until it reports a degraded track, then checks that close stops further updates.
 * The other tests build a TrackDegradation directly on a TestCoroutineScheduler, push one stats
 * bundle per 1000 ms tick, and read the TRACK_DEGRADED and TRACK_RESTORED updates that fireUpdates
 * collects. They check the grace ticks before halving, the order in which tracks lose and regain
 * video, and that a PAUSED run state holds every change.
 */
package live.hms.video.sdk.managers

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.DegradationAnalytics
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.TrackData
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackDegradationManagerTest {

    private val store = SDKStore()
    private val updates = CopyOnWriteArrayList<String>()
    /**
     * replay = 1 keeps the latest bundle for a collector that starts after an emission. With that
     * buffer, tryEmit does not suspend.
     */
    private val flow = MutableSharedFlow<StatsBundle>(replay = 1)
    private val generator = SubscribeDegradationAnalyticsGenerator(
        DegradationAnalytics(AnalyticsEventsService(HMSAnalyticsEventLevel.INFO))
    )
    private val centralTrackStatus = CentralTrackStatus(generator)
    /**
     * Every update here is expected to be a track update, and the cast throws otherwise. Entries
     * are "TYPE:trackId" strings, and the list is copy-on-write because the real-time test adds to
     * it from other threads.
     */
    private val fireUpdates: (List<SDKUpdate>) -> Unit = { list ->
        list.forEach { updates += "${(it as SDKUpdate.Track).type}:${it.track.trackId}" }
    }

    // A peer with the given role priority publishing one track that has a sink
    private fun addVideo(trackId: String, priority: Int, source: String = "regular") {
        val peerId = "peer-$trackId"
        store.addPeer(HMSPeer(peerId, peerId, HMSRole("role$priority", priority)))
        store.addTrackData(peerId, TrackData(trackId, source))
        val track = HMSRemoteVideoTrack(trackId, source)
        store.addTrack(track)
        store.addTrackMetadata(trackId)
        // Passing true records an added sink for the track.
        centralTrackStatus.sinkAdded(true, track)
    }

    @Test
    fun onJoinDegradesOnPacketLossAndCloseStops() {
        addVideo("a", 1)
        addVideo("b", 2)
        store.setSubscribeDegradationParams(SubscribeDegradationParams(10, 1, 1))
        val manager = TrackDegradationManager(store, flow, centralTrackStatus, fireUpdates, generator)
        // Packet loss rising by 100 every 100 ms
        val producer = CoroutineScope(Dispatchers.Default).launch {
            var loss = 0L
            while (isActive) {
                flow.emit(StatsBundle(loss))
                loss += 100
                delay(100)
            }
        }
        manager.onJoin()
        val deadline = System.currentTimeMillis() + 15000
        // Waits up to 15 s for the first update; close then follows at once.
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        manager.close()
        // 2 videos halve to 1: the lower-priority peer's track goes first
        assertEquals("TRACK_DEGRADED:a", updates.firstOrNull())
        val seen = updates.size
        // Another 1.5 s of rising loss must add no updates once the manager is closed.
        Thread.sleep(1500)
        producer.cancel()
        assertEquals(seen, updates.size)
    }

    /**
     * Shared by startDegradation and tick. Virtual time moves only when the test advances it.
     */
    private val scheduler = TestCoroutineScheduler()
    /**
     * Read through the lambda on every tick, so a test can pause or resume a running degradation.
     */
    private var runState = DegradationRunState.RUNNING

    private fun startDegradation(): TrackDegradation {
        // With the test dispatcher, the coroutines launched here run only when the scheduler is
        // advanced.
        val scope = CoroutineScope(StandardTestDispatcher(scheduler) + Job())
        val degradation = TrackDegradation(
            SubscribeVideoTrackDegrader(store, fireUpdates, centralTrackStatus, generator),
            flow, 10, 1000, scope, 2, 2
        )
        scope.launch { degradation.getCurrentVideosWithDegradationEnabled(1000) { runState } }
        // The initial delay, after which every track is shown
        scheduler.advanceTimeBy(1000)
        scheduler.runCurrent()
        return degradation
    }

    // One tick with the given total packet loss
    private fun tick(loss: Long) {
        // Emits into the replayed flow, then advances one 1000 ms step so the degradation loop
        // reads the new bundle.
        flow.tryEmit(StatsBundle(loss))
        scheduler.advanceTimeBy(1000)
        scheduler.runCurrent()
    }

    @Test
    fun halvesAfterGraceTicksAndRestoresOneAtATimeScreenshareFirst() {
        addVideo("screen", 1, "screen")
        addVideo("high", 5)
        addVideo("mid", 3)
        addVideo("low", 1)
        val degradation = startDegradation()

        // The first two rising-loss ticks fall inside the grace period and change nothing.
        tick(100); tick(200)
        assertTrue(updates.isEmpty())
        // Third lossy tick ends the grace: 4 videos halve to 2
        tick(300)
        // The screenshare is kept first and high (priority 5) second, so mid (3) and low (1) lose
        // video.
        assertEquals(listOf("TRACK_DEGRADED:mid", "TRACK_DEGRADED:low"), updates)
        updates.clear()
        // Two more lossy ticks halve the remaining two videos to one.
        tick(400); tick(500)
        // The screenshare keeps its video over the higher role
        assertEquals(listOf("TRACK_DEGRADED:high"), updates)
        updates.clear()

        // Loss stops rising: a restoration grace, then one video back per grace
        tick(500); tick(500)
        assertTrue(updates.isEmpty())
        tick(500)
        // Restoration runs in reverse order of degradation, so high, the last one degraded,
        // returns first.
        assertEquals(listOf("TRACK_RESTORED:high"), updates)
        tick(500); tick(500); tick(500)
        // Three ticks later mid returns, and low is still degraded.
        assertEquals(listOf("TRACK_RESTORED:high", "TRACK_RESTORED:mid"), updates)
        degradation.close()
    }

    @Test
    fun pausedRunStateHolds() {
        addVideo("a", 1)
        addVideo("b", 2)
        // PAUSED is set before start, so six rising ticks change nothing.
        runState = DegradationRunState.PAUSED
        val degradation = startDegradation()
        for (loss in 1L..6L) tick(loss * 100)
        assertTrue(updates.isEmpty())

        runState = DegradationRunState.RUNNING
        // Once RUNNING again, the grace period counts from here. Three lossy ticks halve two
        // videos to one, and a, at priority 1, loses video.
        tick(700); tick(800); tick(900)
        assertEquals(listOf("TRACK_DEGRADED:a"), updates)
        degradation.close()
    }
}
