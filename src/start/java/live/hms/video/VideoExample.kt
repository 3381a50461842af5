package live.hms.video

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.events.DegradationAnalytics
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.InconsistencyDetector
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.TrackDegradationManager
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.TrackData
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The video library's start: a room of four remote videos whose packet loss rises for a while and then
 * settles. Subscribe degradation halves the shown videos, then restores them one at a time; the
 * degrade/restore updates and the analytics events are printed as they come.
 * Run: mvn -B -o test -Dtest=VideoExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class VideoExample {

    @Test
    fun run() {
        val start = System.currentTimeMillis()
        fun say(line: String) = println("[%5.1f s] %s".format((System.currentTimeMillis() - start) / 1000.0, line))

        val analytics = AnalyticsEventsService(HMSAnalyticsEventLevel.INFO)
        val generator = SubscribeDegradationAnalyticsGenerator(DegradationAnalytics(analytics))
        val centralTrackStatus = CentralTrackStatus(generator)

        // The room: a screenshare and three cameras of peers with different role priorities
        val store = SDKStore()
        listOf(Triple("screen", "screen", 1), Triple("host", "regular", 5), Triple("guest", "regular", 3),
            Triple("viewer", "regular", 1)).forEach { (name, source, priority) ->
            val trackId = "$name-video"
            store.addPeer(HMSPeer(name, name, HMSRole("role-$priority", priority)))
            store.addTrackData(name, TrackData(trackId, source))
            val track = HMSRemoteVideoTrack(trackId, source)
            store.addTrack(track)
            store.addTrackMetadata(trackId)
            centralTrackStatus.sinkAdded(true, track)
        }
        // A track the server never told about, seen 6 s ago: the detector reports it
        store.addTrack(HMSRemoteVideoTrack("orphan-video", "regular"), start - 6000)
        store.setSubscribeDegradationParams(SubscribeDegradationParams(10, 1, 1))

        // Total packet loss: rising by 250 a second for 7.7 s, then flat
        val packetLoss = MutableSharedFlow<StatsBundle>(replay = 1)
        val network = CoroutineScope(Dispatchers.Default)
        network.launch {
            var loss = 0L
            while (true) {
                packetLoss.emit(StatsBundle(loss))
                if (System.currentTimeMillis() - start < 7700) loss += 50
                delay(200)
            }
        }

        val manager = TrackDegradationManager(store, packetLoss, centralTrackStatus, { updates ->
            updates.forEach {
                val update = it as SDKUpdate.Track
                say("${update.type} ${update.track.trackId} of ${update.peer.name} (priority ${update.peer.hmsRole?.priority})")
            }
        }, generator)
        val detector = InconsistencyDetector(analytics, store)

        say("joined: degradation starts after 5 s, with ${store.getSubscribeDegradationParams()}")
        manager.onJoin()
        detector.start()

        var printed = 0
        fun printAnalytics() = ShadowLog.getLogsForTag("AnalyticsEventsService").drop(printed).forEach {
            printed++
            say("analytics: ${it.msg}")
        }
        while (System.currentTimeMillis() - start < 15000) {
            printAnalytics()
            Thread.sleep(100)
        }

        say("leaving")
        manager.close()
        detector.stop()
        network.cancel()
        runBlocking { generator.onCallEnded() }
        printAnalytics()
    }
}
