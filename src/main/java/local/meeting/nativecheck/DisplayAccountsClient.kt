/*
 * Fetches account numbers for a batch of ids through the local session and returns a map from id
 * to six-digit account. It returns null if the session, the input or any part of the reply fails a
 * check. Ids go out as indexed target fields, and the reply must echo each one exactly, so a
 * partial or reordered answer is rejected rather than merged.
 */
package local.meeting.nativecheck

internal class DisplayAccountsClient(
    private val session: LocalRequestSession,
) {
    fun load(ids: List<String>, meetingId: String = ""): Map<String, String>? {
        // Takes 1 to 128 unique ids; for ["a","a"] the distinct size is 1, so the call returns
        // null.
        if (!session.hasLiveCookie || ids.size !in 1..128 || ids.distinct().size != ids.size) {
            return null
        }
        if (ids.any { !Regex("[A-Za-z0-9_-]{1,128}").matches(it) }) {
            return null
        }
        return try {
            val body = linkedMapOf(
                "meetingId" to meetingId,
                "count" to ids.size.toString(),
            )
            ids.forEachIndexed { index, id -> body["target$index"] = id }
            val response = LocalSessionProtocol.exchange(
                session.transport,
                "/v1/display-accounts",
                LocalSessionProtocol.form(body),
                session.requestHeaders(),
            ) ?: return null
            val fields = response.fields
            // The reply's keys must equal this set exactly: six header fields plus targetN and
            // accountN per index, so 3 ids need 12 keys.
            val allowed = buildSet {
                addAll(listOf("v", "scope", "outcome", "principalId", "meetingId", "count"))
                ids.indices.forEach { index ->
                    add("target$index")
                    add("account$index")
                }
            }
            if (!session.hasLiveCookie || response.status != 200 || response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store" ||
                fields.keys != allowed ||
                fields["v"] != "1" ||
                fields["scope"] != "LOCAL_TEST" ||
                fields["outcome"] != "DISPLAY_ACCOUNTS" ||
                fields["principalId"] != session.principalId ||
                fields["meetingId"] != meetingId ||
                fields["count"] != ids.size.toString()
            ) {
                return null
            }
            buildMap {
                ids.forEachIndexed { index, expected ->
                    val target = fields["target$index"] ?: return null
                    val account = fields["account$index"] ?: return null
                    if (target != expected || (account.isNotEmpty() && !account.matches(Regex("[0-9]{6}")))) {
                        return null
                    }
                    // An empty account passes the check but is left out, so the map can hold fewer
                    // entries than there are ids.
                    if (account.isNotEmpty()) put(expected, account)
                }
            }
        } catch (_: Exception) {
            null
        }
    }
}
