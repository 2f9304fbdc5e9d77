/*
 * Wraps AuthenticationViewModel.restoreLogin in a function that takes no arguments.
 */
package local.meeting.nativecheck

internal class RestoreLoginAction(
    private val viewModel: AuthenticationViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.restoreLogin()
    }
}
