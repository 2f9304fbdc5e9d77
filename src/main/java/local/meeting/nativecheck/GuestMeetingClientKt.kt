package local.meeting.nativecheck

/**
 * The base headers without a cookie, plus the bearer token.
 */
internal fun guestBearerHeaders(bearer: String): Map<String, String> = LocalSessionProtocol.headers(
    null
) + ("Authorization" to "Bearer $bearer")
