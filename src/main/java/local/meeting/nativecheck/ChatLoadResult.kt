package local.meeting.nativecheck

/** Outcome of loading a chat page. */
sealed class ChatLoadResult {
    data class Page(val page: ChatPage) : ChatLoadResult()
    /**
     * Denied and Unavailable are singletons, so match them with `is` or by identity.
     */
    data object Denied : ChatLoadResult()
    data object Unavailable : ChatLoadResult()
}
