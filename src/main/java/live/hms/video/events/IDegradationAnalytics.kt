package live.hms.video.events

interface IDegradationAnalytics {
    /**
     * A track's degradation ended at timestamp, after durationMs of degradation from eventStartTime;
     * isRemoved tells that it ended because the track went away.
     */
    fun restoration(timestamp: Long, trackId: String, eventStartTime: Long, durationMs: Long, isRemoved: Boolean)

    fun flush()
}
