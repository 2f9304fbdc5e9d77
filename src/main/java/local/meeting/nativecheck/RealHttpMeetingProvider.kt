/*
 * Resolves a meeting locator or an existing lease into a MeetingLookup by running
 * RealMeetingClient in a queued job and turning its result into a MeetingGrant or a rejection
 * phase. lookup, renew and recover all funnel into run, and differ only in whether they pass a
 * lease and a still-current check. The enabled and origin checks answer before anything is queued.
 * All other results go through deliver, which discards an allowed grant if the callback throws.
 */
package local.meeting.nativecheck

/**
 * When execute is given, it replaces the shared HttpMeetingProvider queues for every call; a null
 * expectedSdkAppId or expectedOrigin skips that check.
 */
internal class RealHttpMeetingProvider(
    private val enabled: Boolean = false,
    private val execute: ((() -> Unit) -> Unit)? = null,
    private val renewable: Boolean = false,
    private val expectedSdkAppId: Int? = null,
    private val expectedOrigin: String? = null,
) : MeetingProvider {
    override var simulated: Boolean = false
        private set
    /**
     * Serializes fresh lookups and recoveries on this instance; plain renewals never take it.
     */
    private val freshLookupLock = Any()

    override fun lookup(session: LocalRequestSession, input: String, complete: (MeetingLookup) -> Unit) =
        run(session, input, null, null, complete)

    override fun renew(session: LocalRequestSession, lease: MeetingLease, complete: (MeetingLookup) -> Unit) =
        run(session, lease.locator, lease, null, complete)

    override fun recover(
        session: LocalRequestSession,
        lease: MeetingLease,
        stillCurrent: () -> Boolean,
        complete: (MeetingLookup) -> Unit,
    ) = run(session, lease.locator, lease, stillCurrent, complete)

    /**
     * expected is null only for a fresh lookup, and recoveryCurrent is non-null only for recover,
     * so the pair selects one of three client calls.
     */
    private fun run(
        session: LocalRequestSession,
        input: String,
        expected: MeetingLease?,
        recoveryCurrent: (() -> Boolean)?,
        complete: (MeetingLookup) -> Unit,
    ) {
        if (!enabled) {
            deliver(complete, MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED))
            return
        }
        // A session from another origin gets NO_ACCESS on the caller's thread, without any network
        // call.
        if (expectedOrigin != null && session.serviceOrigin != expectedOrigin) {
            deliver(complete, MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
            return
        }
        val work: () -> Unit = {
            val result = try {
                val client = RealMeetingClient(session, renewable)
                // A fresh lookup holds the lock for the whole client call, so two lookups on one
                // provider never run the client at the same time.
                when (val attempt = if (expected == null) synchronized(freshLookupLock) { client.lookup(input) } else {
                    // recoveryCurrent is checked while the lock is held. A lease that stopped
                    // being current while the job waited becomes Denied, and so NO_ACCESS, without
                    // calling recover.
                    if (recoveryCurrent != null) synchronized(freshLookupLock) { if (recoveryCurrent()) client.recover(expected) else RealMeetingResult.Denied }
                    else client.renew(expected)
                }) {
                    is RealMeetingResult.Allowed -> {
                        val authorization = attempt.authorization
                        // An authorization that fails the session match or a configured SDK app id
                        // is discarded before its credentials are taken.
                        if (!authorization.matches(session) ||
                            expectedSdkAppId != null && authorization.sdkAppId != expectedSdkAppId
                        ) {
                            authorization.discard()
                            MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                        } else {
                            val credentials = authorization.takeCredentials()
                            val grant = MeetingGrant(
                                owner = session,
                                meetingId = authorization.meetingId,
                                title = authorization.title,
                                sdkAppId = authorization.sdkAppId,
                                roomId = authorization.roomId,
                                mediaUserId = authorization.mediaUserId,
                                signature = credentials.userSig,
                                expiresAtMillis = authorization.expiresAtMillis,
                                mayUseMicrophone = authorization.mayUseMicrophone,
                                mayShareScreen = authorization.mayShareScreen,
                                false,
                                privateMapKey = credentials.privateMapKey,
                                lifecycleVersion = authorization.lifecycleVersion,
                                lease = authorization.lease,
                            )
                            // The finished grant is checked again against the session and the
                            // current clock, and is discarded if it fails.
                            if (grant.validFor(session, System.currentTimeMillis(), false)) MeetingLookup.Allowed(grant)
                            else { grant.discard(); MeetingLookup.Rejected(MeetingPhase.NO_ACCESS) }
                        }
                    }
                    RealMeetingResult.Denied -> MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                    // Only Retryable sets the retry flag; Unavailable and thrown exceptions give
                    // the same phase without it.
                    RealMeetingResult.Retryable -> MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, true)
                    RealMeetingResult.NotConfigured -> MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED)
                    RealMeetingResult.Unavailable -> MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
                }
            } catch (e: Exception) {
                MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
            }
            deliver(complete, result)
        }
        // Renewals and recoveries use enqueueDeadline and fresh lookups use enqueue, unless an
        // execute function was injected.
        val enqueue: (() -> Unit) -> Unit = execute
            ?: if (expected == null) ({ job: () -> Unit -> HttpMeetingProvider.enqueue(job) })
            else ({ job: () -> Unit -> HttpMeetingProvider.enqueueDeadline(job) })
        // If queuing throws, the caller is answered at once with NETWORK_ERROR and the work never
        // runs.
        try {
            enqueue(work)
        } catch (e: Exception) {
            deliver(complete, MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    /**
     * If the callback throws on an Allowed result, its grant is discarded; exceptions on
     * rejections are swallowed.
     */
    private fun deliver(complete: (MeetingLookup) -> Unit, result: MeetingLookup) {
        try {
            complete(result)
        } catch (e: Exception) {
            (result as? MeetingLookup.Allowed)?.grant?.discard()
        }
    }
}
