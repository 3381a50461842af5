/*
 * Tracks which subscribed tracks are currently degraded and turns each degraded spell into a
 * restoration report. event() opens an entry on the first degraded sample, counts further degraded
 * samples and reports and drops the entry on the first non-degraded one. trackRemoved,
 * trackStatusChanged and onCallEnded report open entries as removed. flush() starts a report flush
 * without waiting, while onCallEnded suspends until it completes.
 */
package live.hms.video.connection.degredation

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.events.IDegradationAnalytics
import live.hms.video.sdk.managers.local.muteonphonecall.TrackStatus
import live.hms.video.utils.HMSCoroutineScope

class SubscribeDegradationAnalyticsGenerator(private val report: IDegradationAnalytics) : TrackStatus {

    private val TAG = "AnEvent"

    /**
     * Keyed by track id; the value holds when degradation started and how many degraded samples
     * followed.
     */
    private val degradedTracks = ConcurrentHashMap<String, DegradationEvent>()

    private suspend fun flushBlocking() = withContext(Dispatchers.Default) {
        Log.d(TAG, "Flush blocking")
        report.flush()
        Log.d(TAG, "Flush blocking complete")
    }

    /**
     * Every restoration path goes through here, so a track with no open entry produces no report.
     */
    private fun removeAndReportIfRequired(timestamp: Long, trackId: String, isRemoved: Boolean) {
        degradedTracks.remove(trackId)?.let {
            // The count is converted as seconds, so three degraded samples are reported as 3000
            // ms.
            report.restoration(timestamp, trackId, it.eventStartTime, TimeUnit.SECONDS.toMillis(it.count), isRemoved)
        }
    }

    fun event(timestamp: Long, isDegraded: Boolean, trackId: String) {

        Log.d(TAG, "Size: " + degradedTracks.size + ", KnownTrack: " + degradedTracks.containsKey(trackId) + ", isDegraded: " + isDegraded)

        if (!degradedTracks.containsKey(trackId)) {
            if (isDegraded) {
                degradedTracks[trackId] = DegradationEvent(timestamp, 1)
                Log.d(TAG, "Size after adding: " + degradedTracks.size)
            }
        } else {
            if (!isDegraded) {
                Log.d(TAG, "Size after removing: " + degradedTracks.size)
                removeAndReportIfRequired(timestamp, trackId, false)
            } else {
                degradedTracks[trackId]?.let {
                    degradedTracks[trackId] = it.copy(count = it.count + 1)
                    Log.d(TAG, "Size after updating: " + degradedTracks.size)
                }
            }
        }
    }

    fun flush() {
        HMSCoroutineScope.launch {
            Log.d(TAG, "Flush")
            report.flush()
        }
    }

    /**
     * Call ended / left
     * This method will be blocking
     */
    suspend fun onCallEnded(timestamp: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Call ended")
        // Open entries are reported with isRemoved true; clear then also drops anything added
        // during the loop.
        degradedTracks.forEach {
            removeAndReportIfRequired(timestamp, it.key, true)
        }
        degradedTracks.clear()
        // Runs on Dispatchers.Default and returns only after report.flush has finished.
        flushBlocking()
    }

    /**
     *  This function will not clear the map
     */
    fun trackRemoved(hmsTrackId: String, timestamp: Long = System.currentTimeMillis()) {
        Log.d(TAG, "Track removed " + hmsTrackId)
        removeAndReportIfRequired(timestamp, hmsTrackId, true)
    }

    override suspend fun trackStatusChanged(trackId: String, added: Boolean) {
        // Report and remove the track from the track map in memory once it is no longer active
        if (!added) {
            // Only removals are acted on; an added track gets an entry only when event() reports
            // it degraded.
            trackRemoved(trackId)
        }
    }
}
