/*
 * Construction throws IllegalArgumentException unless origin equals its canonical form from
 * trustedHttps for https origins, or from canonicalChatOrigin otherwise.
 */
package local.meeting.nativecheck

data class ChatGuard(val origin: String, val ticket: ChatTicket) {
    init {
        require(
                origin == if (origin.startsWith("https://")) {
                    ServiceEndpoint.trustedHttps(origin).origin
                } else {
                    canonicalChatOrigin(origin)
                }
        )
    }
}
