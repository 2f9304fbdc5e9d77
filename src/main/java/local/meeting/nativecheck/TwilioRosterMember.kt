package local.meeting.nativecheck

/**
 * One member of the subscription roster. The identities are the Twilio participants that carry the
 * member's microphone and screen; either may be absent, and both may be the same participant.
 */
data class TwilioRosterMember(
    val principalId: String,
    val memberIdentity: String?,
    val screenIdentity: String?,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
)
