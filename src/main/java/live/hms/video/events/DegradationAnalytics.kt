package live.hms.video.events

/**
 * Reports subscribe degradation through the analytics service: each restoration becomes an event.
 */
class DegradationAnalytics(private val analyticsEventsService: AnalyticsEventsService) : IDegradationAnalytics {

    override fun restoration(timestamp: Long, trackId: String, eventStartTime: Long, durationMs: Long, isRemoved: Boolean) {
        analyticsEventsService.queue(
            AnalyticsEventFactory.subscribeDegradation(trackId, eventStartTime, timestamp, durationMs, isRemoved)
        )
    }

    override fun flush() {
        analyticsEventsService.flush()
    }
}
