/*
 * A millisecond interval, lowerMs to upperMs, that ChatTimeObservation uses for expiry checks.
 */
package local.meeting.nativecheck

data class ChatTimeBounds(val lowerMs: Long, val upperMs: Long)
