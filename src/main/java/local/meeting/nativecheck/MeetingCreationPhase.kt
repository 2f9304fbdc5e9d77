/*
 * Phases a meeting-creation snapshot can report; DISABLED is the snapshot default.
 */
package local.meeting.nativecheck

enum class MeetingCreationPhase {
    DISABLED, IDLE, INPUT, SUBMITTING, UNKNOWN, CREATED, NOT_CREATED, FOREIGN
}
