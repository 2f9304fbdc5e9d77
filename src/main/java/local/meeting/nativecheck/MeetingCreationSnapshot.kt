/*
 * Immutable view published for the UI; title, participantCount and locator are non-null only after
 * a terminal outcome for the owning principal.
 */
package local.meeting.nativecheck

data class MeetingCreationSnapshot(
    val phase: MeetingCreationPhase = MeetingCreationPhase.DISABLED,
    val visible: Boolean = false,
    val busy: Boolean = false,
    val canSubmit: Boolean = false,
    val canReconcile: Boolean = false,
    val title: String? = null,
    val participantCount: Int? = null,
    val locator: String? = null,
)
