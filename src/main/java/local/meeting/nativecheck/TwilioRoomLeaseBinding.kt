package local.meeting.nativecheck

/**
 * The Twilio room a lease admits to: the room SID, the participant identity the access token
 * carries, and when that token expires on the local wall clock.
 */
data class TwilioRoomLeaseBinding(
    val roomSid: String,
    val identity: String,
    val tokenExpiresAtMillis: Long,
) {
    /**
     * Keeps these fields out of logs; equality still compares all of them.
     */
    override fun toString(): String = "TwilioRoomLeaseBinding(REDACTED)"
}
