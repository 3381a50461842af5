/*
 * Builds the analytics events the SDK queues. It makes two kinds of error event from an
 * HMSException and a degradation summary for one track.
 */
package live.hms.video.events

import live.hms.video.error.HMSException
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

object AnalyticsEventFactory {

    fun consistency(exception: HMSException) = error("consistency.failure", exception)

    fun videoPublishFail(exception: HMSException) = error("publish.video.failure", exception)

    /**
     * The end time is the restoration timestamp. durationMs is reported as given and not computed
     * from start and end.
     */
    fun subscribeDegradation(trackId: String, startTime: Long, endTime: Long, durationMs: Long, isRemoved: Boolean) =
        AnalyticsEvent(
            "subscribe.degradation.stats",
            HMSAnalyticsEventLevel.INFO,
            mapOf(
                "track_id" to trackId,
                "start_time" to startTime,
                "end_time" to endTime,
                "total_degraded_time" to durationMs,
                "is_removed" to isRemoved
            )
        )

    /**
     * The params are added after the fixed keys, so a param named "error_name" replaces the fixed
     * value. Null params add nothing.
     */
    private fun error(name: String, exception: HMSException) = AnalyticsEvent(
        name,
        HMSAnalyticsEventLevel.ERROR,
        mapOf(
            "error_name" to exception.name,
            "error_action" to exception.action.name,
            "error_message" to exception.description,
            "is_terminal" to exception.isTerminal
        ) + exception.params.orEmpty()
    )
}
