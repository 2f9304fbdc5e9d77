/*
 * Forwards the string it is given, unchanged, to GuestMeetingViewModel.start.
 */
package local.meeting.nativecheck

internal class StartGuestMeetingAction(
    private val viewModel: GuestMeetingViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.start(value)
    }
}
