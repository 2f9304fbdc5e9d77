package local.meeting.nativecheck

/** What the planning form hands to MeetingViewModel.planCreate. */
data class MeetingPlanDraft(
    val title: String,
    val organizerPrincipalIds: List<String>,
    val advanced: Boolean,
    val startAt: Long,
    val endAt: Long,
)
