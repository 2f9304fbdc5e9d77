/*
 * Loads one page of pending requests addressed to the session's principal, optionally after a
 * cursor, and maps every outcome to Denied, Unavailable or Page. isUsable is checked again after
 * the request, after parsing and on exceptions. A session that loses its cookie, or gains a
 * default CookieHandler, during the call therefore reports Denied. parse accepts only an exact key
 * set, request ids that rise strictly above the cursor, and a nextCursor that is empty or the last
 * id of a full page.
 */
package local.meeting.nativecheck

import java.net.CookieHandler

class LocalPendingRequestsClient(private val session: LocalRequestSession) {
    /**
     * The client is usable only while no JVM-wide default CookieHandler is installed.
     */
    fun isUsable(): Boolean = session.hasLiveCookie && CookieHandler.getDefault() == null

    fun load(after: String? = null): PendingRequestsResult {
        if (!isUsable()) return PendingRequestsResult.Denied
        if (after != null && !validId(after)) return PendingRequestsResult.Unavailable
        return try {
            val response = LocalSessionProtocol.get(session.transport, "/v1/received", after?.let { "after=$it" }, session.requestHeaders())
            if (!isUsable()) PendingRequestsResult.Denied else when {
                response == null -> PendingRequestsResult.Unavailable
                // A 403 counts as Denied only when it carries exactly these three fields; any
                // other 403 falls through to Unavailable.
                response.status == 403 && response.fields == mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED") -> PendingRequestsResult.Denied
                response.status != 200 || response.setCookies.isNotEmpty() -> PendingRequestsResult.Unavailable
                else -> parse(response.fields, after)?.let { if (!isUsable()) PendingRequestsResult.Denied else PendingRequestsResult.Page(it) }
                    ?: PendingRequestsResult.Unavailable
            }
        } catch (_: Exception) {
            if (!isUsable()) PendingRequestsResult.Denied else PendingRequestsResult.Unavailable
        }
    }

    private fun parse(fields: Map<String,String>, after: String?): PendingRequestsPage? {
        var previous = after
        if (!(fields["v"] == "1" && fields["scope"] == "LOCAL_TEST" && fields["outcome"] == "PENDING_LIST")) return null
        val recipient = fields["recipientId"]?.takeIf(::validId) ?: return null
        if (recipient != session.principalId) return null
        // Accepts a single digit or 10, so 0..10; "11" and "07" both fail.
        val count = fields["count"]?.takeIf { Regex("(?:[0-9]|10)").matches(it) }?.toInt() ?: return null
        val keys = mutableSetOf("v","scope","outcome","recipientId","count","nextCursor")
        val rows = ArrayList<PendingRequestRow>(count)
        for (i in 0 until count) {
            keys += listOf("requestId$i","senderId$i","state$i")
            val requestId = fields["requestId$i"] ?: return null
            val senderId = fields["senderId$i"] ?: return null
            // Ids are compared as strings, so the order is lexicographic and "a10" sorts before
            // "a9". With after "r5", a first row "r3" is rejected.
            if (!validId(requestId) || !validId(senderId) || fields["state$i"] != "PENDING" || previous != null && requestId <= previous) return null
            rows += PendingRequestRow(requestId, senderId)
            previous = requestId
        }
        val nextCursor = fields["nextCursor"] ?: return null
        // A non-empty nextCursor is allowed only on a full page of 10 rows and must equal the last
        // row's id. An empty value becomes null.
        if (fields.keys != keys || nextCursor.isNotEmpty() && (!validId(nextCursor) || count != 10 || nextCursor != rows.last().requestId)) return null
        return PendingRequestsPage(recipient, rows.toList(), nextCursor.ifEmpty { null })
    }

    private fun validId(value: String): Boolean =
        Regex("[A-Za-z0-9_-]{1,128}").matches(value)
}
