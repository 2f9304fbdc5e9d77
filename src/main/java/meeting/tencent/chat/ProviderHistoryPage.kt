package meeting.tencent.chat

/** One page of visible messages; hasOlder tells whether older rows exist. */
data class ProviderHistoryPage(
    val rows: List<ProviderVisibleMessage>,
    val hasOlder: Boolean,
)
