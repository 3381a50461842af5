/*
 * Periodically cross-checks the SDK store's tracks, track metadata and peers, and reports each
 * entry that stays unmatched for more than 5000 ms after it was added. start schedules
 * checkForInconsistency at a fixed delay. Each check collects one HMSException per missing link,
 * logs it as a warning, and queues and flushes an analytics event for it. The first check that
 * finds anything cancels the scheduled task, so each start reports once.
 */
package live.hms.video.sdk

import java.util.concurrent.ScheduledFuture
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.cInconsistencyDetectBufferDelayTimeUnit

internal class InconsistencyDetector(
    private val analyticsService: AnalyticsEventsService,
    private val store: SDKStore
) {

    /**
     * Handle of the scheduled check; it stays non-null after the check cancels itself, and start
     * treats that the same as a running task.
     */
    private var task: ScheduledFuture<*>? = null

    /**
     * Returns true when at least one inconsistency was found, and the scheduled block then cancels
     * itself.
     */
    private fun checkForInconsistency() : Boolean {
        val now = System.currentTimeMillis()

        val inconsistencies = mutableListOf<HMSException>()

        // The first pass goes from RTC tracks to their metadata and peer, and the second goes from
        // track data back to RTC tracks and peers, so a gap is caught from either side.
        store.forEachTrackWithTime { track, addedOn ->
            val trackData = store.getTrackDataById(track.trackId)

            val trackStateMetadata = store.hasTrackMetadataFor(track.trackId)

            val peer = store.getPeerByTrackId(track.trackId)

            // Grace window: a track added at 10000 is flagged only once now exceeds 15000, which
            // gives the store time to receive the matching entries.
            if(now > (addedOn + 5000) && !trackStateMetadata) {
                val exception = ErrorFactory.GenericErrors.TrackMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find track metadata for track=$track, peer=$peer",
                    params = getInconsistencyParams()
                )
                inconsistencies += exception
            }

            if(now > (addedOn + 5000) && peer == null) {
                val exception = ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track=$track, trackData=$trackData",
                    params = getInconsistencyParams()
                )
                inconsistencies += exception
            }
        }

        // Here the peer is looked up by the peer id the track data was stored under, not by track
        // id.
        store.forEachTrackDataWithTime { peerId, trackData, addedOn ->
            val rtcTrack: HMSTrack? = store.getTrackById(trackData.trackId)

            val peer = store.getPeerById(peerId)

            if(now > (addedOn + 5000) && rtcTrack == null) {
                val exception = ErrorFactory.GenericErrors.RTCTrackMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find RTC Track for track-data=$trackData, peer=$peer",
                    params = getInconsistencyParams()

                )
                inconsistencies += exception
            }

            if(now > (addedOn + 5000) && peer == null) {
                val exception = ErrorFactory.GenericErrors.PeerMetadataMissing(
                    ErrorFactory.Action.NONE,
                    "Could not find peer for track-data=$trackData, track=$rtcTrack",
                    params = getInconsistencyParams()
                )
                inconsistencies += exception
            }
        }
        HMSLogger.v(TAG, "checkForInconsistency: inconsistencies=$inconsistencies stats=${getInconsistencyParams()}")

        inconsistencies.forEach {
            HMSLogger.w(TAG, it.description)
            fireInconsistencyEvent(it)
        }
        return inconsistencies.isNotEmpty()
    }

    private fun fireInconsistencyEvent(exception: HMSException) {
        val event = AnalyticsEventFactory.consistency(exception)
        analyticsService.queue(event).flush()
    }

    /**
     * Collection sizes attached to every exception and to the verbose log, read fresh on each
     * call.
     */
    private fun getInconsistencyParams() : HashMap<String, Any> {
        return hashMapOf<String, Any>(
            "trackStatesInfo.count" to store.countTracksMetadata,
            "tracksToProcess.count" to store.countTracks,
            "room.peers.count" to store.countPeers,
        )
    }

    /**
     * Only one task exists at a time. With a task present, restart stops it and schedules a new
     * one; otherwise the call is logged and ignored, even after the task cancelled itself.
     */
    fun start(restart: Boolean = false) {
        if(task == null) {
            task = HMSCoroutineScope.scheduleWithFixedDelay(
                1000,
                cInconsistencyDetectBufferDelayTimeUnit,
                checkIfEveryTrackCollectionsAreSynced@ {
                    // Stop the periodic check once an inconsistency has been reported
                    val isTaskCanceled = checkForInconsistency()
                    if(isTaskCanceled) {
                        task?.cancel(false)
                    }
                })
        }
        else if(restart) {
            stop()
            start()
        }
        else {
            HMSLogger.w(TAG, "start: Ignoring this call as already an old task running")
        }
    }

    /**
     * Cancels without interrupting a check that is running, and clears the handle so the next
     * start schedules anew.
     */
    fun stop() {
        task?.cancel(false)
        task = null
    }

    companion object {
        private const val TAG = "InconsistencyDetector"
    }

}
