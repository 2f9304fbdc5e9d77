/*
 * When invoked, reads the summary's peerId at that moment and passes it to select.
 */
package local.meeting.nativecheck

class SelectPeerAction(
    private val select: (String) -> Unit,
    private val summary: ConversationSummary,
) : () -> Unit {
    override fun invoke() {
        select(summary.peerId)
    }
}
