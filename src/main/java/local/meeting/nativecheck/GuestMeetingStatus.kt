/*
 * The host's decision on a guest request: still waiting, admitted or rejected.
 */
package local.meeting.nativecheck

enum class GuestMeetingStatus {
    WAITING,
    ADMITTED,
    REJECTED,
}
