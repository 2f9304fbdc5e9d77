/*
 * Holds a one-use secret for a ChatLoginTicket. take throws IllegalStateException if the current
 * check fails or the secret is already gone; otherwise it builds the ticket and clears the secret,
 * so a second take, or one after discard, throws.
 */
package local.meeting.nativecheck

import meeting.tencent.chat.ChatLoginTicket

internal class ChatControlTicket(
        val owner: ChatControlOwner,
        val issuedAtMillis: Long,
        val expiresAtMillis: Long,
        secret: String,
        private val current: () -> Boolean
) {
    private var secret: String? = secret

    @Synchronized
    fun take(): ChatLoginTicket {
        check(current())
        return ChatLoginTicket(
                owner.lifecycleOwner(),
                owner.sdkAppId,
                owner.selfChatUserId,
                issuedAtMillis,
                expiresAtMillis,
                checkNotNull(secret)
        ).also { this.secret = null }
    }

    @Synchronized
    fun discard() { secret = null }

    override fun toString() = "ChatControlTicket(REDACTED)"
}
