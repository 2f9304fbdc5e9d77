/*
 * One reply from the local session service: status, parsed fields, Set-Cookie lines, caching
 * header and timing.
 */
package local.meeting.nativecheck

data class LocalSessionResponse(
    val status: Int,
    val fields: Map<String, String>,
    val setCookies: List<String>,
    val cacheControl: String? = null,
    val serverDateMillis: Long? = null,
    val receivedAtMillis: Long = 0,
    val requestDurationMillis: Long = 0
)
