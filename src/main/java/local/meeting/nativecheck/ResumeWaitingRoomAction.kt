package local.meeting.nativecheck

/**
 * Each invocation calls resumeWaitingRoom on the view model given at construction.
 */
class ResumeWaitingRoomAction(
    private val viewModel: MeetingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resumeWaitingRoom()
    }
}
