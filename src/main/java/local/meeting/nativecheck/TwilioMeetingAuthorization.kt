/*
 * Holds the checked room, identity and permission details for joining one meeting, along with a
 * single-use access token. Construction rejects invalid values. The token can be taken once
 * through consumeToken or dropped through discard.
 */
package local.meeting.nativecheck

import kotlin.text.Regex

const val TWILIO_MICROPHONE_TRACK = "meeting-microphone"
const val TWILIO_SCREEN_TRACK = "meeting-screen"

/**
 * A room id is "RM" followed by exactly 32 hex digits.
 */
private val twilioRoomSid = Regex("RM[0-9a-fA-F]{32}")
private val twilioParticipantIdentity = Regex("[A-Za-z0-9_-]{1,128}")

fun isTwilioMeetingIdentity(identity: String): Boolean =
    twilioParticipantIdentity.matches(identity)

internal class TwilioMeetingAuthorization(
    val meetingId: String,
    val roomSid: String,
    val identity: String,
    val mediaRegion: String,
    val deadlineMillis: Long,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    accessToken: String,
    val localMediaUserId: String = identity,
    val revision: Long = 0,
    val tokenExpiresAtMillis: Long = deadlineMillis,
) {
    /*
     * The access token is handed out at most once and never appears in toString.
     */
    private var token: String? = accessToken

    init {
        require(meetingId.isNotBlank() && roomSid.matches(twilioRoomSid))
        require(
            isTwilioMeetingIdentity(identity) &&
                isTwilioMeetingIdentity(localMediaUserId) &&
                mediaRegion == "sg1",
        )
        // The token must stay valid at least until the deadline, so an expiry earlier than
        // deadlineMillis fails and the default equals it.
        require(
            deadlineMillis > 0 && tokenExpiresAtMillis >= deadlineMillis &&
                accessToken.isNotBlank(),
        )
    }

    fun consumeToken(): String {
        // A second call, or a call after discard, throws IllegalStateException.
        val current = checkNotNull(token)
        token = null
        return current
    }
    fun hasToken(): Boolean = token != null
    fun discard() { token = null }
    override fun toString(): String = "TwilioMeetingAuthorization(REDACTED)"
}
