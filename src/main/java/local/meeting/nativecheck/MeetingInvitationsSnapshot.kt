/*
 * Immutable state of an invitation list, with rows, paging cursor, current attempt and action
 * flags; defaults give IDLE status, no rows and every action disabled.
 */
package local.meeting.nativecheck

data class MeetingInvitationsSnapshot(
    val principalId: String? = null,
    val status: String = "IDLE",
    val rows: List<MeetingInvitationRow> = emptyList(),
    val nextCursor: String? = null,
    val attempt: MeetingInvitationAttempt? = null,
    val busy: Boolean = false,
    val canSend: Boolean = false,
    val canReconcile: Boolean = false,
    val canReset: Boolean = false,
    val selectedMeetingId: String? = null,
    val selectedTitle: String? = null,
) {
    /**
     * Requires not busy and either no attempt or reset allowed, so an existing attempt with
     * canReset false yields false.
     */
    val canStartOperation: Boolean
        get() = !busy && (attempt == null || canReset)
}
