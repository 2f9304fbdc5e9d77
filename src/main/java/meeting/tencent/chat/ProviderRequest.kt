package meeting.tencent.chat

/** Send request for exact text with its signed marker. */
data class ProviderRequest(
    val authority: ProviderAuthority,
    val signedMarker: String,
    val exactText: String,
)
