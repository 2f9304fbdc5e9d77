/*
 * Immutable value holding a message's SDK id, sender, exact text and provider metadata.
 */
package meeting.tencent.chat

data class ProviderVisibleMessage(
    val sdkId: String,
    val senderId: String,
    val exactText: String,
    val metadata: ProviderMetadata,
)
