/*
 * Holds a lease and title with a one-shot token; a second take, or a take after discard, throws,
 * and synchronization ensures only one caller gets it.
 */
package local.meeting.nativecheck

class TwilioMeetingTicket(
    val lease: MeetingLease,
    val title: String,
    accessToken: String,
) {
    private var token: String? = accessToken

    @Synchronized
    fun takeAccessToken(): String {
        val value = checkNotNull(token)
        token = null
        return value
    }

    @Synchronized
    fun discard() { token = null }

    override fun toString(): String = "TwilioMeetingTicket(REDACTED)"
}
