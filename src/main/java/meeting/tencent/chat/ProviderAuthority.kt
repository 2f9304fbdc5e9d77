package meeting.tencent.chat

/** Current provider principal and peer authority. */
data class ProviderAuthority(
    val principalId: String,
    val peerId: String,
    val token: String,
)
