package meeting.tencent.chat

/** Verified signed metadata. */
data class ProviderMetadata(
    val principalId: String,
    val peerId: String,
    val operationId: String,
    val textHash: String,
    val sentAtMs: Long,
    val expiresAtMs: Long,
)
