package local.meeting.nativecheck

/**
 * Declaration order fixes ordinal and compareTo, so reordering changes both.
 */
internal enum class ContactAttemptPhase {
    PROCESSING,
    UNKNOWN,
    SENT,
    DENIED,
}
