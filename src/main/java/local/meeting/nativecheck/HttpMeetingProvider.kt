/*
 * Resolves a meeting lookup on a background worker and reports a MeetingLookup to the caller's
 * callback. The work builds a LocalMeetingClient for the session and maps each LocalMeetingResult
 * case to an Allowed or Rejected outcome. An authorization becomes a MeetingGrant only after it
 * matches the session and the built grant passes validFor at the moment of acceptance. A rejected
 * authorization or grant is discarded, and failures while querying or scheduling end as
 * NETWORK_ERROR. Both companion enqueue functions feed the same shared MeetingWorkScheduler.
 */
package local.meeting.nativecheck

class HttpMeetingProvider(
    private val execute: ((() -> Unit) -> Unit) = { work -> enqueue(work) }
) : MeetingProvider {
    override val simulated: Boolean = true

    override fun lookup(
        session: LocalRequestSession,
        input: String,
        complete: (MeetingLookup) -> Unit
    ) {
        try {
            // Everything in this block runs on the executor, so complete is called from that
            // context rather than from the caller's thread.
            execute {
                val result: MeetingLookup = try {
                    val client = LocalMeetingClient(session)
                    client.lookup(input).let { response ->
                        when (response) {
                            is LocalMeetingResult.Allowed -> {
                                val authorization = response.authorization
                                if (authorization.matches(session)) {
                                    // Credentials are read only after the session match succeeds,
                                    // so a mismatched authorization is discarded without its
                                    // credentials being used.
                                    val credentials = authorization.takeCredentials()
                                    val grant = MeetingGrant(
                                        session,
                                        authorization.meetingId,
                                        authorization.title,
                                        authorization.sdkAppId,
                                        authorization.roomId,
                                        authorization.mediaUserId,
                                        credentials.userSig,
                                        authorization.expiresAtMillis,
                                        authorization.mayUseMicrophone,
                                        authorization.mayShareScreen,
                                        true,
                                        credentials.privateMapKey,
                                        authorization.lifecycleVersion
                                    )
                                    // The grant is checked against the clock at acceptance, and
                                    // one that fails validFor is discarded and reported as
                                    // NO_ACCESS instead of being delivered.
                                    val acceptedAt = System.currentTimeMillis()
                                    if (
                                        grant.validFor(
                                            session,
                                            acceptedAt,
                                            true
                                        )
                                    ) {
                                        MeetingLookup.Allowed(
                                            grant
                                        )
                                    } else {
                                        grant.discard()
                                        MeetingLookup.Rejected(
                                            MeetingPhase.NO_ACCESS
                                        )
                                    }
                                } else {
                                    authorization.discard()
                                    MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                                }
                            }
                            LocalMeetingResult.NotConfigured ->
                                MeetingLookup.Rejected(MeetingPhase.NOT_CONFIGURED)
                            LocalMeetingResult.Denied ->
                                MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
                            LocalMeetingResult.Unavailable ->
                                MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
                        }
                    }
                } catch (_: Exception) {
                    // Any exception from creating the client, performing the lookup or building
                    // the grant ends as NETWORK_ERROR, the same outcome as Unavailable.
                    MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR)
                }
                try {
                    complete(result)
                } catch (_: Exception) {
                    // The grant was never handed over, so release it here.
                    (result as? MeetingLookup.Allowed)?.grant?.discard()
                }
            }
        } catch (_: Exception) {
            // Reached when execute itself throws, for example if scheduling fails, so the caller
            // still receives a result.
            complete(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR))
        }
    }

    companion object {
        private val worker = MeetingWorkScheduler()
        internal fun enqueue(work: () -> Unit) = worker.enqueue(
            work = work
        )

        /**
         * Uses the same worker as enqueue but marks the work as urgent.
         */
        internal fun enqueueDeadline(work: () -> Unit) = worker.enqueue(
            urgent = true,
            work = work
        )
    }
}
