/*
 * Holds the credentials one session needs to join one meeting's media room, and decides whether
 * they still hold. validFor checks the owning session, meeting access, expiry and simulation mode.
 * It then checks one of three paths: a Twilio authorization matched to the lease, a LiveKit
 * authorization sharing the grant's lease, or a signed room. The signature and room capability can
 * be taken once each; discard clears them and both provider authorizations.
 */
package local.meeting.nativecheck

class MeetingGrant internal constructor(
    internal val owner: LocalRequestSession,
    val meetingId: String,
    val title: String,
    internal val sdkAppId: Int,
    internal val roomId: Int,
    internal val mediaUserId: String,
    signature: String,
    val expiresAtMillis: Long,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    internal val simulated: Boolean = false,
    privateMapKey: String? = null,
    val lifecycleVersion: Int? = null,
    val lease: MeetingLease? = null,
    internal val twilioAuthorization: TwilioMeetingAuthorization? = null,
    internal val liveKitAuthorization: LiveKitMeetingAuthorization? = null,
) {
    /**
     * Nullable so takeSignature and discard can clear it; once cleared, the signed-room path of
     * validFor returns false.
     */
    private var signature: String? = signature
    /**
     * Starts as privateMapKey. Outside simulation it must be non-blank for the signed-room path,
     * and taking or discarding it makes that path fail.
     */
    private var roomCapability: String? = privateMapKey

    /**
     * Checks the grant against the session and time, then against whichever
     * provider authorization it carries (Twilio, LiveKit, or the legacy signed room).
     */
    internal fun validFor(
        session: LocalRequestSession,
        now: Long,
        simulation: Boolean,
    ): Boolean =
        owner === session &&
            session.hasMeetingAccess(meetingId) &&
            now < expiresAtMillis &&
            meetingId.isNotBlank() &&
            mediaUserId.isNotBlank() &&
            simulated == simulation &&
            if (twilioAuthorization != null) {
                // The lease must carry a Twilio binding whose room SID and identity match the
                // authorization. The authorization deadline must equal the lease expiry exactly,
                // so a token issued for another lease fails.
                val bound = lease
                val twilio = bound?.twilio
                bound != null &&
                    twilio != null &&
                    !simulation &&
                    twilioAuthorization.hasToken() &&
                    twilioAuthorization.meetingId == meetingId &&
                    twilioAuthorization.localMediaUserId == mediaUserId &&
                    twilioAuthorization.roomSid == twilio.roomSid &&
                    twilioAuthorization.identity == twilio.identity &&
                    twilioAuthorization.deadlineMillis == bound.leaseExpiresAtMillis &&
                    now < twilioAuthorization.deadlineMillis
            } else if (liveKitAuthorization != null) {
                // The lease is compared by reference, so an equal but separate lease object fails.
                // The grant's own expiresAtMillis is still checked above.
                val bound = liveKitAuthorization.lease
                !simulation &&
                    liveKitAuthorization.hasToken() &&
                    bound === lease &&
                    bound.liveKit != null &&
                    bound.meetingId == meetingId &&
                    bound.mediaUserId == mediaUserId &&
                    now < bound.leaseExpiresAtMillis
            } else {
                // A provider-bound lease is rejected here. For example, with simulation true and
                // roomCapability null, a positive sdkAppId and roomId plus a non-blank signature
                // still pass.
                val bound = lease
                (bound == null || !bound.isProviderBound) &&
                    sdkAppId > 0 &&
                    roomId > 0 &&
                    signature?.isNotBlank() == true &&
                    if (simulation) true else roomCapability?.isNotBlank() == true
            }

    /**
     * Returns the signature and clears it, so a second call throws IllegalStateException.
     */
    internal fun takeSignature(): String =
        checkNotNull(signature).also { signature = null }

    internal fun takePrivateMapKey(): String =
        checkNotNull(roomCapability).also { roomCapability = null }

    /**
     * Clears both one-time values and the provider authorizations, after which validFor returns
     * false for the Twilio, LiveKit and signed-room paths.
     */
    internal fun discard() {
        signature = null
        roomCapability = null
        twilioAuthorization?.discard()
        liveKitAuthorization?.discard()
    }

    /**
     * Prints no field values, so logging a grant shows neither the signature nor the room
     * capability.
     */
    override fun toString(): String = "MeetingGrant(REDACTED)"
}
