/*
 * Declares the meeting lookup source. Only lookup is required. By default, renew and recover
 * answer through the callback with a NOT_CONFIGURED rejection, and prepareLookup returns null.
 */
package local.meeting.nativecheck

interface MeetingProvider {
    val simulated: Boolean get() = false
    fun prepareLookup(session: LocalRequestSession): MeetingLookupPreparation? = null
    fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit)

    fun renew(session: LocalRequestSession, lease: MeetingLease, complete: (MeetingLookup) -> Unit) {
        complete(MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
    }

    /**
     * The default body never calls stillCurrent.
     */
    fun recover(
        session: LocalRequestSession,
        lease: MeetingLease,
        stillCurrent: () -> Boolean,
        complete: (MeetingLookup) -> Unit,
    ) {
        complete(MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
    }
}
