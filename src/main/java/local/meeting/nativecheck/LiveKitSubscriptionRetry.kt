/*
 * Keeps retry state per publication, matched by object identity, and runs at most two delayed
 * retries of a failed subscription through the injected scheduler, which returns a cancel
 * function. failed() starts a timer only when none is pending and attempts remain. The timer
 * retries only if its own state and ticket are still current, and a retry that throws is treated
 * as another failure. unwanted() cancels a pending timer but keeps the attempt count, while
 * subscribed(), retain() and clear() drop the state.
 */
package local.meeting.nativecheck

import java.util.IdentityHashMap

// Retries a failed publication subscription a bounded number of times, with
// fixed delays, for as long as the publication stays authorized.
internal class LiveKitSubscriptionRetry(
    private val schedule: (Long, () -> Unit) -> (() -> Unit),
) {
    /**
     * The delay for attempt n is delays[n], so retries come after 500 ms, then 1 500 ms, and then
     * stop.
     */
    private val delays = longArrayOf(500L, 1_500L)
    private val states = IdentityHashMap<Any, State>()

    fun unwanted(publication: Any) {
        val state = states[publication] ?: return
        state.ticket = null
        state.cancel?.invoke()
        state.cancel = null
    }

    fun subscribed(publication: Any) {
        unwanted(publication)
        states.remove(publication)
    }

    fun failed(publication: Any, stillAuthorized: () -> Boolean, retry: () -> Unit) {
        // If the authorization check throws, it counts as not authorized.
        if (runCatching { stillAuthorized() }.getOrDefault(false).not()) {
            unwanted(publication)
            return
        }
        val state = states.getOrPut(publication) { State() }
        // A non-null ticket means a timer is already pending, so repeated failures never stack
        // timers.
        if (state.ticket != null || state.attempts >= delays.size) return
        val ticket = Any()
        val delay = delays[state.attempts++]
        state.ticket = ticket
        state.cancel = schedule(delay) {
            // This identity check makes a timer that fires late do nothing once it was cancelled
            // or its state was replaced.
            if (states[publication] === state && state.ticket === ticket) {
                state.ticket = null
                state.cancel = null
                if (runCatching { stillAuthorized() }.getOrDefault(false)) {
                    try {
                        retry()
                    } catch (e: RuntimeException) {
                        failed(publication, stillAuthorized, retry)
                    }
                }
            }
        }
    }

    fun retain(publications: Collection<Any>) {
        // The keys are copied first because removing entries while iterating the live key set
        // would modify the map under the iterator.
        states.keys.toList().filterNot { active -> publications.any { it === active } }.forEach { stale ->
            unwanted(stale)
            states.remove(stale)
        }
    }

    /**
     * Attempt counts survive a pause, so later failures continue from the used delays.
     */
    fun pause() = states.keys.toList().forEach(::unwanted)

    fun clear() {
        pause()
        states.clear()
    }

    private class State(
        var attempts: Int = 0,
        var ticket: Any? = null,
        var cancel: (() -> Unit)? = null,
    )
}
