/*
 * Models how creating a meeting ended: a terminal result with identifiers, peers and a created
 * flag, or one of two states carrying no data.
 */
package local.meeting.nativecheck

sealed class LocalMeetingCreationResult {

    class Terminal(
        val principalId: String,
        val operationId: String,
        val title: String,
        peers: List<String>,
        val meetingId: String,
        val locator: String,
        val created: Boolean,
    ) : LocalMeetingCreationResult() {
        /**
         * Copies the constructor list, so later changes to the caller's list don't show here.
         */
        val peers: List<String> = peers.toList()
    }

    data object Unavailable : LocalMeetingCreationResult()

    data object Unobserved : LocalMeetingCreationResult()
}
