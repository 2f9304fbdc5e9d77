/*
 * Wraps a lease and title with a one-time access token, guarded by the object's lock.
 */
package local.meeting.nativecheck

class LiveKitMeetingTicket(
    val lease: MeetingLease,
    val title: String,
    token: String,
) {
    private var accessToken: String? = token

    @Synchronized
    fun takeAccessToken(): String = checkNotNull(accessToken).also { accessToken = null }

    @Synchronized
    fun discard() {
        accessToken = null
    }

    override fun toString(): String = "LiveKitMeetingTicket(REDACTED)"
}
