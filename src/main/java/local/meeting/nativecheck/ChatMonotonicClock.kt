package local.meeting.nativecheck

/** Monotonic millisecond clock used for chat deadlines. */
fun interface ChatMonotonicClock {
    /**
     * Must never go backwards: ChatOwnerDeadline stops answering for good once it does.
     */
    fun nowMs(): Long
}
