package live.hms.video.utils

import java.util.concurrent.TimeUnit

// Unit of the inconsistency detector's check interval
val cInconsistencyDetectBufferDelayTimeUnit: TimeUnit = TimeUnit.MILLISECONDS
