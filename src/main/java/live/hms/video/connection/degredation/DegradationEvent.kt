/*
 * Pairs an event's start time with a count, both as Long values.
 */
package live.hms.video.connection.degredation

data class DegradationEvent(val eventStartTime: Long, val count: Long)
