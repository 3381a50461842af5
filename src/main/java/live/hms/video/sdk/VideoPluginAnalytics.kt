/*
 * Holds an analytics service created at INFO level; onStart and onError both just flush whatever
 * events it has queued.
 */
package live.hms.video.sdk

import live.hms.video.events.AnalyticsEventsService
import live.hms.video.sdk.models.enums.HMSAnalyticsEventLevel

class VideoPluginAnalytics {

    private var level : HMSAnalyticsEventLevel = HMSAnalyticsEventLevel.INFO

    private val analyticsEventsService: AnalyticsEventsService

    init {
        analyticsEventsService = AnalyticsEventsService(level)
    }

    fun onError(){
        analyticsEventsService.flush()
    }

    fun onStart(){
        analyticsEventsService.flush()
    }
}
