package live.hms.video.events

import java.util.concurrent.ConcurrentLinkedQueue
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel
import live.hms.video.utils.HMSLogger

/**
 * Queues analytics events up to its level and hands them on to HMSLogger on flush.
 */
class AnalyticsEventsService(private val level: HMSAnalyticsEventLevel) {

    private val events = ConcurrentLinkedQueue<AnalyticsEvent>()

    /**
     * An event above this service's level is dropped. Returns the service, so a flush can follow.
     */
    fun queue(event: AnalyticsEvent): AnalyticsEventsService {
        if (event.level <= level) {
            events.add(event)
        }
        return this
    }

    /**
     * Sends every queued event on, oldest first, and empties the queue.
     */
    fun flush() {
        while (true) {
            val event = events.poll() ?: break
            HMSLogger.d(TAG, "$event")
        }
    }

    companion object {
        private const val TAG = "AnalyticsEventsService"
    }
}
