package local.meeting.nativecheck

/** The Twilio room a lease is bound to; the Twilio counterpart of LiveKitRoomLeaseBinding. */
data class TwilioRoomLeaseBinding(
    val roomSid: String,
    val identity: String,
    val tokenExpiresAtMillis: Long,
) {
    /** Keeps these fields out of logs; equality still compares all of them. */
    override fun toString(): String = "TwilioRoomLeaseBinding(REDACTED)"
}
