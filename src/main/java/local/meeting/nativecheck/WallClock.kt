/*
 * Supplies the current wall-clock time in epoch milliseconds as a function.
 */
package local.meeting.nativecheck

private object WallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
