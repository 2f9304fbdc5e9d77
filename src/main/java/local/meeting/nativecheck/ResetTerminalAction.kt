/*
 * Wraps ContactsViewModel.resetTerminal in a function that takes no arguments.
 */
package local.meeting.nativecheck

class ResetTerminalAction(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.resetTerminal()
    }
}
