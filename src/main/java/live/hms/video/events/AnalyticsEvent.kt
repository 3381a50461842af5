/*
 * One analytics record: a name, a level, and properties that may hold nulls.
 */
package live.hms.video.events

import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

data class AnalyticsEvent(
    val name: String,
    val level: HMSAnalyticsEventLevel,
    val properties: Map<String, Any?>
)
