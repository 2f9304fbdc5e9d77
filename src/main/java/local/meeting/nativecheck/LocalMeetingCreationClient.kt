/*
 * Starts or re-checks a meeting creation for the session's principal and maps the reply to a
 * LocalMeetingCreationResult. create posts the operation, and reconcile fetches the state of the
 * same operation id; both run through observe. observe first requires a valid operation owned by
 * the session's principal and a usable contacts client, then checks contacts again after the call.
 * A reply matching the short UNOBSERVED form gives Unobserved. Otherwise the full reply must echo
 * the operation and carry noLateCommit=1 before a Terminal result is built, and any mismatch or
 * exception gives Unavailable.
 */
package local.meeting.nativecheck

internal class LocalMeetingCreationClient(
    private val session: LocalRequestSession,
) {
    init {
        // Reads transport.root during construction, so if that getter throws, the client is never
        // built.
        session.transport.root
    }

    fun create(operation: LocalMeetingCreationOperation): LocalMeetingCreationResult {
        return observe(operation, create = true)
    }

    fun reconcile(operation: LocalMeetingCreationOperation): LocalMeetingCreationResult {
        return observe(operation, create = false)
    }

    private fun observe(
        operation: LocalMeetingCreationOperation,
        create: Boolean,
    ): LocalMeetingCreationResult {
        if (!operation.isValid || operation.principalId != session.principalId) {
            return LocalMeetingCreationResult.Unavailable
        }
        // Contacts usability is checked here and again after the call, so a reply that arrives
        // after contacts became unusable is dropped.
        if (!LocalContactsClient(session).isUsable()) return LocalMeetingCreationResult.Unavailable
        return try {
            val response = if (create) {
                LocalSessionProtocol.exchange(
                    endpoint = session.transport,
                    path = "/v1/meetings/create",
                    body = LocalSessionProtocol.form(mapOf(
                        "operationId" to operation.operationId,
                        "title" to operation.title,
                        "peer0" to operation.peers[0],
                        "peer1" to (operation.peers.getOrElse(1) { "" }),
                    )),
                    headers = session.requestHeaders(),
                )
            } else {
                LocalSessionProtocol.get(
                    endpoint = session.transport,
                    path = "/v1/meetings/creation",
                    query = "operationId=${operation.operationId}",
                    headers = session.requestHeaders(),
                )
            }
            // Besides status 200 and no Set-Cookie, Cache-Control must be exactly "no-store".
            if (!LocalContactsClient(session).isUsable() || response == null || response.status != 200 ||
                response.setCookies.isNotEmpty() || response.cacheControl != "no-store"
            ) return LocalMeetingCreationResult.Unavailable
            val fields = response.fields
            // Unobserved needs exactly these six keys with noLateCommit "0". For example, the same
            // reply with noLateCommit "1" falls through and fails the full key check below.
            if (
                fields.keys ==
                setOf("v", "scope", "outcome", "principalId", "operationId", "noLateCommit") &&
                fields["v"] == "1" && fields["scope"] == "LOCAL_TEST" &&
                fields["outcome"] == "UNOBSERVED" &&
                fields["principalId"] == operation.principalId &&
                fields["operationId"] == operation.operationId &&
                fields["noLateCommit"] == "0"
            ) return LocalMeetingCreationResult.Unobserved
            // Every echoed field must match the operation. For two peers peerCount must be "2",
            // and peer0 and peer1 must follow the operation's sorted order.
            if (
                fields.keys != keys || fields["v"] != "1" ||
                fields["scope"] != "LOCAL_TEST" ||
                fields["principalId"] != operation.principalId ||
                fields["operationId"] != operation.operationId ||
                fields["title"] != operation.title ||
                fields["peerCount"] != operation.peers.size.toString() ||
                fields["peer0"] != operation.peers[0] ||
                fields["peer1"] != operation.peers.getOrElse(1) { "" } ||
                fields["noLateCommit"] != "1"
            ) return LocalMeetingCreationResult.Unavailable
            val created = fields["outcome"] == "CREATED"
            val meetingId = fields["meetingId"].orEmpty()
            val locator = fields["locator"].orEmpty()
            // CREATED requires a valid meeting id equal to the locator, and NOT_CREATED requires
            // both to be empty. Any other outcome is not terminal.
            val terminal =
                if (created) id.matches(meetingId) && locator == meetingId
                else fields["outcome"] == "NOT_CREATED" &&
                    meetingId.isEmpty() && locator.isEmpty()
            if (!terminal) return LocalMeetingCreationResult.Unavailable
            LocalMeetingCreationResult.Terminal(
                principalId = operation.principalId,
                operationId = operation.operationId,
                title = operation.title,
                peers = operation.peers,
                meetingId = meetingId,
                locator = locator,
                created = created,
            )
        } catch (_: Exception) {
            LocalMeetingCreationResult.Unavailable
        }
    }

    companion object {
        private val id = Regex("[A-Za-z0-9_-]{1,128}")
        private val keys = setOf(
            "v", "scope", "outcome", "principalId", "operationId", "title",
            "peerCount", "peer0", "peer1", "meetingId", "locator", "noLateCommit",
        )
    }
}
