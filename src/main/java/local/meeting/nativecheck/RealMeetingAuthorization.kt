package local.meeting.nativecheck

/**
 * A verified real-lookup or renewal answer, as LocalMeetingAuthorization is for the simulated one,
 * plus the server lease when the renewal form was used. The credentials are handed out once.
 */
class RealMeetingAuthorization(
    private val session: LocalRequestSession,
    val locator: String,
    val meetingId: String,
    val title: String,
    val sdkAppId: Int,
    val roomId: Int,
    val mediaUserId: String,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    credentials: RealMeetingCredentials,
    val lifecycleVersion: Int? = null,
    val lease: MeetingLease? = null,
) {
    private var credentials: RealMeetingCredentials? = credentials

    /**
     * Matching needs the same session instance, meeting access (a live cookie, or the guest's own
     * meeting), credentials not yet taken and a time strictly before expiry.
     */
    @Synchronized
    fun matches(owner: LocalRequestSession): Boolean =
        session === owner && session.hasMeetingAccess(meetingId) && credentials != null &&
            System.currentTimeMillis() < expiresAtMillis

    // Credentials can be taken only once; afterwards the authorization no longer matches.
    @Synchronized
    fun takeCredentials(): RealMeetingCredentials {
        check(matches(session))
        return checkNotNull(credentials).also { credentials = null }
    }

    @Synchronized
    fun discard() { credentials = null }

    /** Keeps credentials and meeting details out of logs. */
    override fun toString(): String = "RealMeetingAuthorization(REDACTED)"
}
