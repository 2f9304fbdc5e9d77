/*
 * Keeps the last monotonic-clock reading and the latest server timestamp under one lock. It fails
 * permanently on a backwards step, an overflow, an exception or an out-of-range value, after which
 * every method returns null.
 */
package local.meeting.nativecheck

class ChatClockState(
        private val clock: ChatMonotonicClock,
        private val eligible: () -> Boolean
) {
    private var healthy = true
    private var lastMonotonic: Long? = null
    private var lastServer: Long? = null

    @Synchronized
    fun mark(): Long? = try {
        if (!healthy || !eligible()) null else clock.nowMs().also { now ->
            val previous = lastMonotonic
            // A reading below the previous one, say 90 after 100, fails the state; an equal
            // reading passes.
            if (previous == null || now >= previous) lastMonotonic = now else healthy = false
        }.takeIf { healthy }
    } catch (_: Exception) {
        healthy = false
        null
    }

    @Synchronized
    fun observe(server: Long, start: Long, end: Long): ChatTimeObservation? = try {
        // Any rejected sample, not only an overflow, fails the whole state.
        val roundTrip = Math.subtractExact(end, start)
        (healthy && roundTrip >= 0L && server >= 1L &&
            server < 9007198649940992L &&
            (lastServer == null || server >= lastServer!!) &&
            Math.addExact(server, roundTrip) <= CHAT_MAX_SAFE_INTEGER)
            .also { valid -> if (valid) lastServer = server else healthy = false }
            .takeIf { healthy }
            ?.let { ChatTimeObservation(server, end, roundTrip, this) }
    } catch (_: Exception) {
        healthy = false
        null
    }

    @Synchronized
    fun bounds(server: Long, received: Long, rtt: Long): ChatTimeBounds? = try {
        // bounds re-enters mark under the same lock. For example, server 1000, received 200 and
        // now 250 give reference 1050, and rtt 30 gives send time 1080.
        val now = mark() ?: return null
        val elapsed = Math.subtractExact(now, received)
        val referenceTime = Math.addExact(server, elapsed)
        val sendTime = Math.addExact(referenceTime, rtt)
        (elapsed >= 0L && sendTime <= CHAT_MAX_SAFE_INTEGER)
                .takeIf { it }
                ?.let { ChatTimeBounds(referenceTime, sendTime) }
                ?: run { healthy = false; null }
    } catch (_: Exception) {
        healthy = false
        null
    }
}
