/*
 * Single-method time source, so a lambda can supply nowMs.
 */
package local.meeting.nativecheck

fun interface FirstTestClock {
    fun nowMs(): Long
}
