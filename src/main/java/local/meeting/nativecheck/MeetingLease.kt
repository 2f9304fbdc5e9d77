/*
 * Represents a meeting media lease and checks whether another lease may follow it. The data class
 * holds identity, timing, revision and permission fields, plus optional provider bindings. Both
 * checks compare fields between two leases. One guards microphone authorization across updates.
 * The other accepts a new lease only if it extends expiry and keeps or drops permissions.
 */
package local.meeting.nativecheck

/**
 * As a data class, equality covers every constructor field, including both bindings, so leases
 * differing only in a binding are unequal.
 */
data class MeetingLease(
    val locator: String,
    val meetingId: String,
    val sdkAppId: Int,
    val roomId: Int,
    val mediaUserId: String,
    val leaseId: String,
    val leaseVersion: Long,
    val revision: Long,
    val leaseExpiresAtMillis: Long,
    val renewAfterMillis: Long,
    val authVersion: String,
    val sessionNonce: String,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    val twilio: TwilioRoomLeaseBinding? = null,
    val liveKit: LiveKitRoomLeaseBinding? = null,
) {
    /**
     * True when either binding is set; both may be non-null at once, and the flag does not tell
     * which provider applies.
     */
    val isProviderBound: Boolean
        get() = twilio != null || liveKit != null

    // Same auth version, and a microphone permission change only with a newer revision.
    fun preservesMicrophoneAuthorization(next: MeetingLease): Boolean =
        next.authVersion == authVersion &&
            (mayUseMicrophone == next.mayUseMicrophone || next.revision > revision)

    // A new first-version lease for the same session that lasts longer and grants no extra permissions.
    fun isFreshReplacementOf(previous: MeetingLease): Boolean =
        leaseId != previous.leaseId &&
            leaseVersion == 1L &&
            locator == previous.locator &&
            meetingId == previous.meetingId &&
            sdkAppId == previous.sdkAppId &&
            roomId == previous.roomId &&
            mediaUserId == previous.mediaUserId &&
            authVersion == previous.authVersion &&
            sessionNonce == previous.sessionNonce &&
            revision >= previous.revision &&
            leaseExpiresAtMillis > previous.leaseExpiresAtMillis &&
            (!mayUseMicrophone || previous.mayUseMicrophone) &&
            (!mayShareScreen || previous.mayShareScreen)
}
