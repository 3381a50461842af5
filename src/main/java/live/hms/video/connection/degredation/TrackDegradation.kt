/*
 * Adapts how many videos are shown to rising packet loss. An endless ticker, paced by a per-tick
 * delay and filtered by a run-state callback, is mapped to a DegradationState by comparing the
 * newest packet loss in the stats flow's replay cache with the previous tick's value. A scan then
 * halves or increases the displayed count once a grace countdown reaches zero, and each result is
 * passed to the degrader. currentPacketLoss and currentStreamState carry state from tick to tick,
 * and close cancels both the stats collection and the given scope, where the pipeline runs.
 */
package live.hms.video.connection.degredation

import java.io.Closeable
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.hms.video.sdk.managers.DegradationRunState
import live.hms.video.utils.HMSLogger
import live.hms.video.utils.exceptionSurfacer

class TrackDegradation(
    internal val videoTrackDegrader: IVideoTrackDegrader,
    internal val packetStatistics: SharedFlow<StatsBundle>,
    // Packet loss increase per tick above which degradation is considered
    internal val threshold: Long = 10,
    private val initialDelay: Long = 1000,
    private val givenScope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    // Number of ticks to wait before degrading or restoring
    internal val initialDegradationTick: Int = 3,
    internal val initialRestorationTick: Int = 3,
) : Closeable {

    internal val TAG = "TrackDegradation"
    internal var currentPacketLoss: Long = 0

    /**
     * Grace counters drop by one per tick, and hasGraceEnded becomes true once they reach zero or
     * go below it.
     */
    sealed class DegradationState{
        data class ConsideringDegrade(val gracePeriodInTicks: Int): DegradationState(){
            fun hasGraceEnded(): Boolean = gracePeriodInTicks <= 0
        }
        data class Restoring(val gracePeriodInTicks: Int): DegradationState() {
            fun hasGraceEnded(): Boolean = gracePeriodInTicks <= 0
        }
        object STANDBY : DegradationState()
        object INVALID : DegradationState()
    }

    // Keeps the packet statistics flow collected while this object is alive
    private val statsJob: Job = CoroutineScope(Dispatchers.Main).launch(exceptionSurfacer(TAG)) {
        packetStatistics.collect()
    }

    suspend fun getCurrentVideosWithDegradationEnabled(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState = { DegradationRunState.RUNNING }
    ) = withContext(givenScope.coroutineContext){

        // Waits before the first tick, so the first loss reading arrives after the stats have had
        // time to start.
        delay(initialDelay)

        // scan emits its seed first, so setVideoCount receives the full video count before any
        // tick is processed.
        getDegradationStatesForFlow(delayMs, degradationRunState)
            .scan(getInitialVideosToDisplay()) { currentVideosToDisplay, degradationState ->
                val maxVideos = videoTrackDegrader.getTotalVideos()
                // maxVideos is read again on every tick, so restore caps against the current total
                // rather than the starting one.
                var videosToDisplay = currentVideosToDisplay.copy(maxVideosToDisplay = maxVideos)
                when (degradationState) {
                    is DegradationState.ConsideringDegrade -> {
                        if (degradationState.hasGraceEnded()) {
                            // Example with initialDegradationTick 3 and 8 videos: four lossy ticks
                            // in a row give states 3, 2, 1 and 0, and only at 0 does the count
                            // drop to 4.
                            videosToDisplay = degrade(videosToDisplay)
                        }
                    }
                    is DegradationState.Restoring -> {
                        if (degradationState.hasGraceEnded())
                        {
                            videosToDisplay = restore(videosToDisplay)
                        }
                    }
                    DegradationState.STANDBY -> {
                        // STANDBY shows every video again.
                        videosToDisplay = videosToDisplay.copy(maxVideosToDisplay = maxVideos, numVideosToDisplay = maxVideos)
                    }
                    is DegradationState.INVALID -> println("Was invalid")
                }
                HMSLogger.d(TAG, "Sending $videosToDisplay, with maxVideos: $maxVideos")
                videosToDisplay.copy(maxVideosToDisplay = maxVideos)
            }.onEach {
                videoTrackDegrader.setVideoCount(it.numVideosToDisplay)
            }.launchIn(givenScope)
    }

    fun getDegradationStatesForFlow(
        delayMs: Long,
        degradationRunState: () -> DegradationRunState
    ): Flow<DegradationState> =
        ticker()
            .onEach {
                //this just introduces a delay
                delay(delayMs)
            }
            .filter {
                // Ticks removed here never reach checkNetworkState, so currentPacketLoss is not
                // updated while paused, and the first tick after resuming measures the loss across
                // the whole pause.
                degradationRunState() == DegradationRunState.RUNNING
            }
            .checkNetworkState()
            .onEach {
                HMSLogger.d(TAG, it.toString())
            }

    private fun ticker(): Flow<Unit> = flow {
        // The loop has no delay of its own, so the rate of ticks depends only on delayMs.
        while (true) {
            emit(Unit)
        }
    }

    // Maps each tick to the next degradation state based on the change in packet loss
    private fun Flow<Unit>.checkNetworkState(): Flow<DegradationState> = this
        .map {
            val packetStats = packetStatistics.replayCache.firstOrNull()
            // If no stats have been received yet, the loss counts as 0.
            val newLoss = packetStats?.packetLoss ?: 0
            val currentState = currentStreamState
            // The comparison is strict, so with a threshold of 10 an increase of exactly 10 does
            // not count as degrading.
            val degrade = (newLoss - currentPacketLoss) > threshold


            HMSLogger.d(TAG, "Degrade?: $degrade Loss: ${newLoss - currentPacketLoss} New loss: $newLoss - Current Loss: $currentPacketLoss > threshold: $threshold")
            if (degrade) {
                // Once the state is INVALID it stays INVALID. When a countdown has ended, a new
                // one starts at initialDegradationTick - 1, so after the first halving the next
                // one comes three lossy ticks later.
                currentStreamState = when (currentState) {
                    is DegradationState.ConsideringDegrade -> if(currentState.hasGraceEnded()) DegradationState.ConsideringDegrade(initialDegradationTick - 1) else currentState.copy(currentState.gracePeriodInTicks - 1)
                    is DegradationState.Restoring -> DegradationState.ConsideringDegrade(initialDegradationTick)
                    is DegradationState.INVALID -> DegradationState.INVALID
                    is DegradationState.STANDBY -> DegradationState.ConsideringDegrade(initialDegradationTick)
                }
            } else {
                // A single tick without degradation cancels a pending degrade countdown.
                if(currentState is DegradationState.ConsideringDegrade) {
                    currentStreamState = DegradationState.Restoring(initialRestorationTick)
                }else if(currentState is DegradationState.Restoring) {
                    // The countdown runs from initialRestorationTick down to 0, then starts again,
                    // so with the default of 3 one video comes back every four clean ticks.
                    currentStreamState = if(currentState.hasGraceEnded())  DegradationState.Restoring(initialRestorationTick)  else currentState.copy(currentState.gracePeriodInTicks - 1)
                }
            }
            // The baseline moves forward on every processed tick, so the threshold applies to the
            // increase per tick, not to the total loss.
            currentPacketLoss = newLoss
            currentStreamState
        }

    internal fun degrade(currentVideos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        // Integer division: 5 becomes 2, and 1 becomes 0.
        return currentVideos.copy(numVideosToDisplay = currentVideos.numVideosToDisplay / 2)
    }

    private suspend fun getInitialVideosToDisplay(): CurrentVideosToDisplay {
        val videos = videoTrackDegrader.getTotalVideos()
        return CurrentVideosToDisplay(maxVideosToDisplay = videos, numVideosToDisplay = videos)
    }

    internal fun restore(currentVideos: CurrentVideosToDisplay): CurrentVideosToDisplay {
        // The count can rise no higher than maxVideosToDisplay.
        return currentVideos.copy(
            numVideosToDisplay = min(currentVideos.maxVideosToDisplay, currentVideos.numVideosToDisplay + 1)
        )
    }

    /**
     * Starts in STANDBY, so the first lossy tick begins a full degrade countdown.
     */
    internal var currentStreamState:DegradationState = DegradationState.STANDBY

    /**
     * Called when we no longer need updates.
     */
    override fun close() {
        statsJob.cancel()
        // Cancelling the scope also stops the pipeline started with launchIn.
        givenScope.cancel()
    }

}
