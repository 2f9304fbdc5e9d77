package local.meeting.nativecheck

/**
 * Each invoke calls lookupAndJoin on the view model passed at construction.
 */
private class LookupAndJoinAction(private val viewModel: MeetingViewModel) : () -> Unit {
    override fun invoke() = viewModel.lookupAndJoin()
}
