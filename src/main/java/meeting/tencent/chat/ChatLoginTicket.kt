/*
 * Binds a single-use login signature to its owner, app id, user and validity window.
 */
package meeting.tencent.chat

/** 签名只能取出一次；toString 不输出签名。 */
class ChatLoginTicket(
    val owner: ChatLoginOwner,
    val sdkAppId: Int,
    val chatUserId: String,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    userSig: String,
) {
    private var secret: String? = userSig

    /**
     * Reading and clearing under one lock means only the first caller gets the signature, and
     * every later call gets null.
     */
    internal fun take(): String? = synchronized(this) {
        val value = secret
        secret = null
        value
    }

    fun discard() {
        synchronized(this) { secret = null }
    }

    fun isDiscarded(): Boolean = synchronized(this) { secret == null }

    override fun toString(): String = "ChatLoginTicket(REDACTED)"
}
