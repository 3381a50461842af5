package live.hms.video.sdk.models.enums

/**
 * How much analytics a service keeps: each level keeps its own events and those of the levels before it.
 */
enum class HMSAnalyticsEventLevel {
    OFF,
    ERROR,
    INFO,
    VERBOSE
}
