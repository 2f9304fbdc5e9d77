/*
 * Wraps ContactsViewModel.reload in a function that takes no arguments and can be passed around.
 */
package local.meeting.nativecheck

class ReloadAction(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
