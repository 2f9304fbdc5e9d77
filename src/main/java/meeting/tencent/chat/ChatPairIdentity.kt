/*
 * Pairs an owner with its self and peer chat ids; data-class equality compares isCurrent by
 * reference.
 */
package meeting.tencent.chat

data class ChatPairIdentity(
    val owner: ChatLoginOwner,
    val authority: ProviderAuthority,
    val sdkAppId: Int,
    val selfChatUserId: String,
    val peerChatUserId: String,
    val isCurrent: () -> Boolean,
)
