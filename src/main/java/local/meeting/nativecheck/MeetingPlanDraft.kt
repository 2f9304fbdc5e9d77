package local.meeting.nativecheck

/** What the planning form hands to MeetingViewModel.planCreate. */
data class MeetingPlanDraft(
    val title: String,
    val peers: List<String>,
    val waitingRoom: Boolean,
    val startAt: Long,
    val endAt: Long,
)
