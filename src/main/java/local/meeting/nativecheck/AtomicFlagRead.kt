/*
 * Wraps an AtomicBoolean as a function that returns its current value.
 */
package local.meeting.nativecheck

import java.util.concurrent.atomic.AtomicBoolean

private class AtomicFlagRead(
    private val flag: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
