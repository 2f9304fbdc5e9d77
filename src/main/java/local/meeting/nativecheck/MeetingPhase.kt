package local.meeting.nativecheck

/**
 * Where the meeting flow stands. HOME is the start and the place every finished attempt returns
 * to; INPUT to GRANT_REJECTED after VERIFYING are the join page's outcomes; ENTERING to
 * CLEANUP_BLOCKED belong to the room while local media exists.
 */
enum class MeetingPhase {
    HOME,
    INPUT,
    EMPTY,
    VERIFYING,
    PREJOIN,
    ENTERING,
    ENTER_UNKNOWN,
    ROOM,
    EXITING,
    CLEANUP_BLOCKED,
    NOT_FOUND,
    ENDED,
    NO_ACCESS,
    NETWORK_ERROR,
    NOT_CONFIGURED,
    GRANT_REJECTED,
}
