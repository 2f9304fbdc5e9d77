package meeting.tencent.chat

/** Lower and upper time bounds, in milliseconds. */
data class ProviderBounds(
    val lowerMs: Long,
    val upperMs: Long,
)
