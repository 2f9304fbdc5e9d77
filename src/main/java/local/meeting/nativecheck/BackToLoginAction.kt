/*
 * Wraps the view model's backToLogin call in a function that takes no arguments.
 */
package local.meeting.nativecheck

internal class BackToLoginAction(
    private val viewModel: AuthenticationViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToLogin()
    }
}
