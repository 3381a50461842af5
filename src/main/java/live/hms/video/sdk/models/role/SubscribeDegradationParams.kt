package live.hms.video.sdk.models.role

data class SubscribeDegradationParams(
    // Packet loss increase per tick above which video is degraded
    val packetLossThreshold: Long,
    val degradeGracePeriodSeconds: Long,
    val recoverGracePeriodSeconds: Long
) {
    fun isValid() = packetLossThreshold > 0 && degradeGracePeriodSeconds > 0 && recoverGracePeriodSeconds > 0
}
