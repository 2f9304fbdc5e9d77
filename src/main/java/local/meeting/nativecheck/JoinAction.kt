package local.meeting.nativecheck

/**
 * Each invoke calls join on the view model given here.
 */
private class JoinAction(private val viewModel: MeetingViewModel) : () -> Unit {
    override fun invoke() = viewModel.join()
}
