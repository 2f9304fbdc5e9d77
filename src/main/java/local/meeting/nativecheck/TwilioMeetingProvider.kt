/*
 * Routes meeting lookups and renewals through TwilioMeetingClient. It falls back to the legacy
 * provider for inputs the client reports as Unsupported and for leases without a twilio part.
 * Network work runs as queued jobs built by dispatch, whose deliver wrapper lets only the first
 * result reach the caller. asMeetingLookup turns a client result into either a MeetingGrant
 * carrying a TwilioMeetingAuthorization or a rejection. Origin mismatches are answered
 * synchronously, before anything is queued.
 */
package local.meeting.nativecheck

import java.util.concurrent.atomic.AtomicBoolean

internal class TwilioMeetingProvider(
    private val legacy: MeetingProvider,
    private val serviceOrigin: String,
) : MeetingProvider {
    override fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit) {
        if (session.serviceOrigin != serviceOrigin) {
            complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
            return
        }
        dispatch(complete) { deliver ->
            val result = TwilioMeetingClient(session).lookup(input.trim())
            diagnostic("initial_lease", result)
            // The legacy provider gets the untrimmed input and the once-only deliver, so its
            // answer still passes through the single-delivery guard.
            if (result == TwilioMeetingResult.Unsupported) legacy.lookup(session, input, deliver)
            else deliver(result.asMeetingLookup(session))
        }
    }

    override fun renew(session: LocalRequestSession, lease: MeetingLease, complete: (MeetingLookup) -> Unit) {
        // A lease without a twilio part goes to legacy before the origin check, so legacy applies
        // its own rules to it.
        if (lease.twilio == null) {
            legacy.renew(session, lease, complete)
            return
        }
        if (session.serviceOrigin != serviceOrigin) {
            complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
            return
        }
        dispatch(complete, urgent = true) { deliver ->
            val result = TwilioMeetingClient(session).renew(lease)
            diagnostic("lease_renewal", result)
            deliver(result.asMeetingLookup(session))
        }
    }

    override fun recover(
        session: LocalRequestSession,
        lease: MeetingLease,
        stillCurrent: () -> Boolean,
        complete: (MeetingLookup) -> Unit,
    ) {
        // Leases with a twilio part cannot be recovered here and get NO_ACCESS synchronously;
        // legacy leases pass through unchanged.
        if (lease.twilio == null) legacy.recover(session, lease, stillCurrent, complete)
        else complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
    }

    private fun dispatch(
        complete: (MeetingLookup) -> Unit,
        urgent: Boolean = false,
        work: ((MeetingLookup) -> Unit) -> Unit,
    ) {
        // compareAndSet lets the first result through and drops any later one, such as an error
        // raised after an answer was already delivered.
        val delivered = AtomicBoolean(false)
        val deliver: (MeetingLookup) -> Unit = { result ->
            if (delivered.compareAndSet(false, true)) {
                try {
                    complete(result)
                } catch (e: Exception) {
                    (result as? MeetingLookup.Allowed)?.grant?.discard()
                }
            }
        }
        val job: () -> Unit = {
            try {
                work(deliver)
            } catch (e: Exception) {
                // Exceptions from the work, including synchronous ones from the legacy fallback,
                // become a retry-safe NETWORK_ERROR unless a result was already delivered.
                deliver(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true))
            }
        }
        try {
            // Renewals use enqueueDeadline and lookups use enqueue; a failure to queue is answered
            // at once as retry-safe.
            if (urgent) HttpMeetingProvider.enqueueDeadline(job)
            else HttpMeetingProvider.enqueue(job)
        } catch (e: Exception) {
            deliver(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true))
        }
    }

    private fun TwilioMeetingResult.asMeetingLookup(session: LocalRequestSession): MeetingLookup = when (this) {
        is TwilioMeetingResult.Allowed -> {
            val lease = ticket.lease
            // This throws for an Allowed ticket whose lease lacks a twilio part. Both callers run
            // inside dispatch jobs, so the exception becomes NETWORK_ERROR.
            val remote = checkNotNull(lease.twilio)
            // The access token is taken from the ticket here, once; the lease expiry becomes
            // deadlineMillis, while the token expiry is stored separately.
            val authorization = TwilioMeetingAuthorization(
                meetingId = lease.meetingId,
                roomSid = remote.roomSid,
                identity = remote.identity,
                mediaRegion = "sg1",
                deadlineMillis = lease.leaseExpiresAtMillis,
                mayUseMicrophone = lease.mayUseMicrophone,
                mayShareScreen = lease.mayShareScreen,
                accessToken = ticket.takeAccessToken(),
                localMediaUserId = lease.mediaUserId,
                revision = lease.revision,
                tokenExpiresAtMillis = remote.tokenExpiresAtMillis,
            )
            // The grant's expiry is the token expiry, not the lease expiry. Its signature is empty
            // and sdkAppId and roomId are zero, so the media details travel only in
            // twilioAuthorization.
            val grant = MeetingGrant(
                owner = session,
                meetingId = lease.meetingId,
                title = ticket.title,
                sdkAppId = 0,
                roomId = 0,
                mediaUserId = lease.mediaUserId,
                signature = "",
                expiresAtMillis = remote.tokenExpiresAtMillis,
                mayUseMicrophone = lease.mayUseMicrophone,
                mayShareScreen = lease.mayShareScreen,
                lifecycleVersion = 1,
                lease = lease,
                twilioAuthorization = authorization,
            )
            if (grant.validFor(session, System.currentTimeMillis(), simulation = false)) MeetingLookup.Allowed(grant) else {
                grant.discard()
                MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
            }
        }
        // Unsupported reaches here only from renew, because lookup hands it to legacy first; it is
        // treated like Denied.
        TwilioMeetingResult.Denied, TwilioMeetingResult.Unsupported ->
            MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
        // Among the client outcomes, only Unavailable is marked retry-safe.
        TwilioMeetingResult.Unavailable ->
            MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true)
    }

    // No-op hook.
    private fun diagnostic(phase: String, result: TwilioMeetingResult) {}
}
