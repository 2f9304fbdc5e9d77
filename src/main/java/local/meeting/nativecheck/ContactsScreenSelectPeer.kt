package local.meeting.nativecheck

/**
 * Binds one id so every invocation selects that same peer.
 */
private class ContactsScreenSelectPeer(private val onSelectPeer: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() {
        onSelectPeer(id)
    }
}
