/*
 * Holds a meeting authorization bound to one LocalRequestSession: meeting and media details,
 * permission flags, an expiry and credentials that can be handed out once. All access to the
 * credentials is synchronized. matches checks that the owning session is the same object, that its
 * cookie is live, that the credentials are still present and that expiry has not passed.
 * takeCredentials clears the credentials after returning them, and discard clears them without
 * use.
 */
package local.meeting.nativecheck

class LocalMeetingAuthorization(
    private val owner: LocalRequestSession,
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
    credentials: LocalMeetingCredentials,
    val lifecycleVersion: Int? = null
) {
    private var credentials: LocalMeetingCredentials? = credentials

    @Synchronized
    fun matches(session: LocalRequestSession): Boolean =
        owner === session && owner.hasLiveCookie && credentials != null &&
            System.currentTimeMillis() < expiresAtMillis

    // Credentials can be taken only once; afterwards the authorization no longer matches.
    @Synchronized
    fun takeCredentials(): LocalMeetingCredentials {
        check(matches(owner))
        return checkNotNull(credentials).also { credentials = null }
    }

    @Synchronized
    fun discard() { credentials = null }

    /**
     * Shows no field values, credentials included.
     */
    override fun toString(): String = "LocalMeetingAuthorization(REDACTED)"
}
