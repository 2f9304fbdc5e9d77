/*
 * Maps an owner, authority and self user id to a pairing, or null.
 */
package meeting.tencent.chat

fun interface ChatPairIdentityResolver {
    fun resolve(
        owner: ChatLoginOwner,
        authority: ProviderAuthority,
        selfChatUserId: String,
    ): ChatPairIdentity?
}
