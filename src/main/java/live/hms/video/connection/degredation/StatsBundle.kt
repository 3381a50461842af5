package live.hms.video.connection.degredation

/**
 * Subscribe-side statistics, read once per degradation tick; packetLoss is the total packets lost so far.
 */
data class StatsBundle(val packetLoss: Long)
