/*
 * Holds one meeting-creation request, with its peers kept in sorted order, and decides whether it
 * is well formed. The creation client relies on that order when it sends peer0 and peer1 and when
 * it checks the echoed reply.
 */
package local.meeting.nativecheck

class LocalMeetingCreationOperation(
    val principalId: String,
    val operationId: String,
    val title: String,
    peers: List<String>,
) {
    /**
     * Stores a sorted copy, so ["b","a"] becomes ["a","b"] and peer0 is always the smallest id.
     */
    val peers: List<String> = peers.sorted().toList()

    val isValid: Boolean
        get() = id.matches(principalId) &&
            id.matches(operationId) &&
            validForm(title, this.peers) &&
            principalId !in this.peers

    companion object {
        private val id = Regex("[A-Za-z0-9_-]{1,128}")

        /**
         * Title rules match the lookup title checks. It also requires one or two peers, each a
         * valid id, with no duplicates.
         */
        fun validForm(title: String, peers: List<String>): Boolean {
            return LocalSessionProtocol.wellFormed(title) &&
                title.isNotBlank() &&
                title.encodeToByteArray().size <= 256 &&
                title.none { it.code < 32 || it.code == 127 } &&
                peers.size in 1..2 &&
                peers.all(id::matches) &&
                peers.distinct().size == peers.size
        }
    }
}
