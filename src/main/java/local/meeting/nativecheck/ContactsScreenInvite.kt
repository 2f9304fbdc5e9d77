package local.meeting.nativecheck

/**
 * Binds one id so every invocation invites that same peer.
 */
private class ContactsScreenInvite(private val onInvite: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() {
        onInvite(id)
    }
}
