/*
 * Describes the owner of a chat login: who it is, which auth version and session, and when it
 * expires.
 */
package meeting.tencent.chat

/** 值对象；sameIdentity 只比较 identity 三元组，不提供可写字段。 */
data class ChatLoginOwner(
    val principalId: String,
    val authVersion: String,
    val sessionNonce: String,
    val expiresAtMs: Long,
) {
    /**
     * Expiry is ignored here, so two owners that differ only in expiresAtMs still count as the
     * same identity.
     */
    fun sameIdentity(other: ChatLoginOwner): Boolean =
        principalId == other.principalId &&
            authVersion == other.authVersion &&
            sessionNonce == other.sessionNonce
}
