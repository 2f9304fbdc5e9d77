/*
 * Pairs a lease with a one-time access token that consume hands out once, that discard clears, and
 * that toString never prints.
 */
package local.meeting.nativecheck

internal class LiveKitMeetingAuthorization(
    val lease: MeetingLease,
    token: String,
) {
    private var accessToken: String? = token

    override fun toString(): String = "LiveKitMeetingAuthorization(REDACTED)"

    fun hasToken(): Boolean = accessToken != null

    /**
     * A second consume, or one after discard, throws IllegalStateException from checkNotNull.
     */
    fun consume(): String = checkNotNull(accessToken).also { accessToken = null }

    fun discard() {
        accessToken = null
    }
}
