/*
 * Turns a server time reading into clock bounds through ChatClockState, and both expiry checks
 * return false when it gives no bounds.
 */
package local.meeting.nativecheck

class ChatTimeObservation(
    val serverTimeMs: Long,
    val receivedAtMs: Long,
    val roundTripMs: Long,
    private val state: ChatClockState,
) {
    fun bounds(): ChatTimeBounds? =
        state.bounds(serverTimeMs, receivedAtMs, roundTripMs)

    /**
     * Visible needs upperMs below expiry and expired needs lowerMs at or past it, so bounds
     * 990..1010 with expiry 1000 satisfy neither.
     */
    fun payloadVisible(expiresAtMs: Long): Boolean =
        bounds()?.let { it.upperMs < expiresAtMs } == true

    fun originalExpired(expiresAtMs: Long): Boolean =
        bounds()?.let { it.lowerMs >= expiresAtMs } == true
}
