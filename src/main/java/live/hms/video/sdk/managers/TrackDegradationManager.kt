/*
 * Runs subscribe-side video degradation, driven by degradation params that onJoin reads from the
 * store. Each run closes the previous one. If the params are valid, it launches a TrackDegradation
 * on a fresh Default-dispatcher scope; that TrackDegradation consumes the packet statistics flow
 * and degrades through a SubscribeVideoTrackDegrader. The run reads degradationRunState through a
 * getter reference, so callers can change it while a run is active.
 */
package live.hms.video.sdk.managers

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import live.hms.video.connection.degredation.StatsBundle
import live.hms.video.connection.degredation.SubscribeDegradationAnalyticsGenerator
import live.hms.video.connection.degredation.SubscribeVideoTrackDegrader
import live.hms.video.connection.degredation.TrackDegradation
import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.managers.local.muteonphonecall.CentralTrackStatus
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.models.role.SubscribeDegradationParams
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

internal class TrackDegradationManager(
    private val store: SDKStore,
    private val packetStatistics: SharedFlow<StatsBundle>,

    private val centralTrackStatus: CentralTrackStatus,
    private val fireUpdates: (List<SDKUpdate>) -> Unit,
    private val subscribeDegradationAnalyticsGenerator: SubscribeDegradationAnalyticsGenerator
): Closeable {
    private val TAG = "TrackDegradationManager"
    private var previousParams : SubscribeDegradationParams? = null
    private var trackDegradation : TrackDegradation? = null
    private var scope: CoroutineScope? = null
    private var degradationRunState = DegradationRunState.RUNNING
    fun getDegradationRunningState(): DegradationRunState {
        return degradationRunState
    }

    fun setDegradationRunState(state: DegradationRunState) {
        degradationRunState = state
    }


    private fun executeTrackDegradationParameters(
        params: SubscribeDegradationParams?
    ) {
        // Closing first means that null or invalid params also stop any run already in progress.
        close()

         if(params?.isValid() != true) {
             // Doing nothing right now
             HMSLogger.d(TAG, "Params were null or invalid: $params")
             return
        }

        HMSLogger.d(TAG, "Received degradation params, starting track degradation $params")

        // A new scope for each run. It is stored in this.scope only after the launch, so that
        // close can cancel it along with every coroutine the degradation starts on it.
        val scope = CoroutineScope(Dispatchers.Default)

        scope.launch(exceptionSurfacer(TAG)) {
            trackDegradation = TrackDegradation(
                SubscribeVideoTrackDegrader(
                    store,
                    fireUpdates,
                    centralTrackStatus,
                    subscribeDegradationAnalyticsGenerator,
                ),
                packetStatistics,
                params.packetLossThreshold,
                5000,
                scope,
                params.degradeGracePeriodSeconds.toInt(),
                params.recoverGracePeriodSeconds.toInt()
            ).apply {
                // Passes 1000 and a reference to the run-state getter, so the current state is
                // read on every use instead of being captured once.
                getCurrentVideosWithDegradationEnabled(1000, this@TrackDegradationManager::getDegradationRunningState)
            }
        }

        this.scope = scope
    }

    /**
     * Closes the degradation and cancels its scope. The fields stay set, so a second call repeats
     * these calls on the same objects.
     */
    override fun close() {
        trackDegradation?.close()
        scope?.cancel()
    }

    fun onJoin() {
        executeTrackDegradationParameters(
            store.getSubscribeDegradationParams()
        )
    }
}
