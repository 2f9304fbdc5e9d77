/*
 * Immutable value pairing an SdkTextHandle with ids, peer, optional group, marker, exact text and
 * a sent flag.
 */
package meeting.tencent.chat

data class SdkTextRecord(
    val handle: SdkTextHandle,
    val id: String,
    val senderId: String,
    val peerId: String,
    val groupId: String?,
    val marker: String,
    val exactText: String,
    val sent: Boolean,
)
