package meeting.tencent.chat

interface ChatPairIdentityResolver {
    fun resolve(
        owner: ChatLoginOwner,
        authority: ProviderAuthority,
        selfChatUserId: String,
    ): ChatPairIdentity
}
