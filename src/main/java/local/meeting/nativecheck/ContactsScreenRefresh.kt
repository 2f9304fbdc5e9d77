package local.meeting.nativecheck

/**
 * Adapts the view model's refresh to a no-argument callback; each call refreshes again.
 */
private class ContactsScreenRefresh(private val viewModel: AccountSafetyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
