/*
 * Estimates the current server time from one observation: claim is the server time plus the
 * monotonic time elapsed since receipt, and upper is claim plus the round trip. A backward clock
 * step, a non-positive claim, overflow, or an upper bound above CHAT_MAX_SAFE_INTEGER clears
 * healthy, and after that bounds() always returns null.
 */
package local.meeting.nativecheck

/** Server time tracked against a monotonic clock; stops answering once the clock misbehaves. */
internal class ChatOwnerDeadline private constructor(
    private val server: Long,
    private val received: Long,
    private val rtt: Long,
    private val clock: ChatMonotonicClock,
    private var last: Long
) {
    private var healthy = true
    @Synchronized fun bounds(): ChatTimeBounds? = try {
        if (!healthy) null else {
            val now = clock.nowMs()
            // Example: server 1000, received 500, rtt 40, now 620 gives elapsed 120, claim 1120,
            // upper 1160.
            val elapsed = Math.subtractExact(now, received)
            val claim = Math.addExact(server, elapsed)
            val upper = Math.addExact(claim, rtt)
            // CHAT_MAX_SAFE_INTEGER is the largest integer a double holds exactly
            if (now < last || elapsed < 0 || claim < 1 || upper > CHAT_MAX_SAFE_INTEGER) {
                healthy = false
                null
            } else {
                // Later readings below this value count as the clock going backward.
                last = now
                ChatTimeBounds(claim, upper)
            }
        }
    } catch (_: Exception) {
        healthy = false
        null
    }

    companion object {
        fun capture(observation: ChatTimeObservation, clock: ChatMonotonicClock): ChatOwnerDeadline? = try {
            val interval = observation.bounds() ?: return null
            val now = clock.nowMs()
            val deadline = ChatOwnerDeadline(
                observation.serverTimeMs,
                observation.receivedAtMs,
                observation.roundTripMs,
                clock,
                now
            )
            // Rejects a negative round trip, an interval whose lower bound is below the server
            // time, or a first probe that fails.
            if (observation.roundTripMs < 0 || interval.lowerMs < observation.serverTimeMs ||
                deadline.bounds() == null
            ) {
                null
            } else deadline
        } catch (_: Exception) {
            null
        }
    }
}
