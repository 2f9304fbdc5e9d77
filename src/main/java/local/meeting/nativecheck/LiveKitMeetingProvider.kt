/*
 * Sends meeting lookups for sessions whose service origin matches through a LiveKit client, and
 * hands them to the fallback provider when the result is Unsupported or the lease has no LiveKit
 * part. A lookup can be prepared ahead of time. PreparedLookup runs prepare on a one-thread
 * worker, waits until it has both the prepared capabilities and the caller's input, and then sends
 * one request through execute. Each preparation calls its completion at most once, and cancel
 * clears its state under a single lock. Results become MeetingLookup values through asLookup,
 * which checks the grant against the session and the current time.
 */
package local.meeting.nativecheck

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class LiveKitMeetingProvider(
  private val fallback: MeetingProvider,
  private val serviceOrigin: String,
  private val execute: ((() -> Unit) -> Unit) = { HttpMeetingProvider.enqueue(it) },
  private val executeReadOnly: ((() -> Unit) -> Unit) = { capabilityWorker.execute { it() } },
  private val prepare: (LocalRequestSession) -> LiveKitPreparedCapabilities =
    { session -> LiveKitMeetingClient(session).prepareLookup() },
  private val request: (
    LocalRequestSession,
    String,
    LiveKitPreparedCapabilities?,
  ) -> LiveKitMeetingResult =
    { session, input, capabilities -> LiveKitMeetingClient(session).lookup(input, capabilities) },
) : MeetingProvider {
  private inner class PreparedLookup(
    private val owner: LocalRequestSession,
  ) : MeetingLookupPreparation {
    private val lock = Any()
    private var observation: LiveKitPreparedCapabilities? = null
    private var ready = false
    private var cancelled = false
    private var input: String? = null
    private var completion: ((MeetingLookup) -> Unit)? = null
    /**
     * The started flag makes dispatch happen only once, even though both start and lookup call
     * dispatchIfReady.
     */
    private var started = false

    fun start() {
      executeReadOnly {
        if (synchronized(lock) { cancelled }) {
          return@executeReadOnly
        }
        // If prepare fails, observation stays null and the lookup still goes ahead without
        // capabilities instead of stalling.
        val prepared = runCatching { prepare(owner) }.getOrNull()
        synchronized(lock) {
          if (!cancelled) {
            observation = prepared
            ready = true
          }
        }
        dispatchIfReady()
      }
    }

    override fun lookup(input: String, complete: (MeetingLookup) -> Unit) {
      synchronized(lock) {
        // A second lookup call on the same preparation is ignored, and its callback is never
        // called.
        if (cancelled || this.input != null) {
          return
        }
        this.input = input.trim()
        completion = complete
      }
      dispatchIfReady()
    }

    private fun dispatchIfReady() {
      val snapshot = synchronized(lock) {
        val value = input
        // Whichever of start or lookup finishes second triggers the request. If input arrives
        // first, the request waits for prepare.
        if (!cancelled && ready && !started && value != null) {
          started = true
          val capabilities = observation
          // Clearing observation means the prepared capabilities reach only this one request.
          observation = null
          value to capabilities
        } else {
          return
        }
      }
      try {
        execute {
          if (synchronized(lock) { cancelled }) {
            return@execute
          }
          val result = runCatching { request(owner, snapshot.first, snapshot.second) }
            .getOrElse { LiveKitMeetingResult.Unavailable }
          if (result == LiveKitMeetingResult.Unsupported) {
            if (!synchronized(lock) { cancelled }) {
              // The fallback gets the trimmed input and deliver, so a cancel still suppresses its
              // result.
              fallback.lookup(owner, snapshot.first, ::deliver)
            }
          } else {
            deliver(result.asLookup(owner))
          }
        }
      } catch (e: RuntimeException) {
        // This runs when execute throws while scheduling the task, so the caller gets a retryable
        // error instead of no answer.
        deliver(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true))
      }
    }

    /**
     * deliver takes the completion and clears it under the lock, so only the first result is
     * passed on. A grant that arrives after cancellation or after delivery is discarded.
     */
    private fun deliver(lookup: MeetingLookup) {
      val next = synchronized(lock) {
        val value = if (cancelled) null else completion
        completion = null
        value
      } ?: run {
        (lookup as? MeetingLookup.Allowed)?.grant?.discard()
        return
      }
      next(lookup)
    }

    /**
     * cancel does not stop work that is already running. Results that arrive later go through
     * deliver and are dropped.
     */
    override fun cancel() {
      synchronized(lock) {
        cancelled = true
        observation = null
        completion = null
      }
    }
  }

  override fun lookup(
    session: LocalRequestSession,
    input: String,
    complete: (MeetingLookup) -> Unit,
  ) {
    if (session.serviceOrigin != serviceOrigin) {
      complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
      return
    }
    try {
      execute {
        when (
          val result = runCatching { request(session, input.trim(), null) }
            .getOrElse { LiveKitMeetingResult.Unavailable }
        ) {
          // The fallback receives the original untrimmed input, while the LiveKit request uses the
          // trimmed input.
          LiveKitMeetingResult.Unsupported -> fallback.lookup(session, input, complete)
          else -> complete(result.asLookup(session))
        }
      }
    } catch (e: RuntimeException) {
      complete(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true))
    }
  }

  // Returns null on an origin mismatch or when start throws. With the default executeReadOnly,
  // AbortPolicy throws when the worker is busy and its single queue slot is full.
  override fun prepareLookup(
    session: LocalRequestSession,
  ): MeetingLookupPreparation? {
    if (session.serviceOrigin != serviceOrigin) {
      return null
    }
    val preparation = PreparedLookup(session)
    try {
      preparation.start()
    } catch (e: RuntimeException) {
      preparation.cancel()
      return null
    }
    return preparation
  }

  override fun renew(
    session: LocalRequestSession,
    lease: MeetingLease,
    complete: (MeetingLookup) -> Unit,
  ) {
    // Leases without a LiveKit part are left entirely to the fallback, even before the origin
    // check.
    if (lease.liveKit == null) {
      fallback.renew(session, lease, complete)
      return
    }
    if (session.serviceOrigin != serviceOrigin) {
      complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
      return
    }
    try {
      // Renewal uses enqueueDeadline rather than the execute function given to the constructor.
      HttpMeetingProvider.enqueueDeadline {
        complete(
          runCatching { LiveKitMeetingClient(session).renew(lease) }
            .getOrElse { LiveKitMeetingResult.Unavailable }
            .asLookup(session),
        )
      }
    } catch (e: RuntimeException) {
      complete(MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true))
    }
  }

  override fun recover(
    session: LocalRequestSession,
    lease: MeetingLease,
    stillCurrent: () -> Boolean,
    complete: (MeetingLookup) -> Unit,
  ) {
    if (lease.liveKit == null) {
      fallback.recover(session, lease, stillCurrent, complete)
      return
    }
    // A LiveKit lease is never recovered. The result is NO_ACCESS, and stillCurrent is not
    // consulted.
    complete(MeetingLookup.Rejected(MeetingPhase.NO_ACCESS))
  }

  private fun LiveKitMeetingResult.asLookup(
    session: LocalRequestSession,
  ): MeetingLookup =
    when (this) {
      is LiveKitMeetingResult.Allowed -> {
        // An Allowed ticket must carry a LiveKit lease part, and its token expiry becomes the
        // grant's expiresAtMillis.
        val tokenLease = checkNotNull(ticket.lease.liveKit)
        val authorization = LiveKitMeetingAuthorization(
          lease = ticket.lease,
          token = ticket.takeAccessToken(),
        )
        val grant = MeetingGrant(
          owner = session,
          meetingId = ticket.lease.meetingId,
          title = ticket.title,
          sdkAppId = 0,
          roomId = 0,
          mediaUserId = ticket.lease.mediaUserId,
          signature = "",
          expiresAtMillis = tokenLease.tokenExpiresAtMillis,
          mayUseMicrophone = ticket.lease.mayUseMicrophone,
          mayShareScreen = ticket.lease.mayShareScreen,
          lifecycleVersion = 1,
          lease = ticket.lease,
          liveKitAuthorization = authorization,
        )
        // A grant that fails validation for this session at the current time is discarded and
        // reported as NO_ACCESS.
        if (grant.validFor(session, System.currentTimeMillis(), simulation = false)) {
          MeetingLookup.Allowed(grant)
        } else {
          grant.discard()
          MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)
        }
      }

      // Lookups send Unsupported to the fallback before mapping, so this branch is only reached
      // from renew.
      LiveKitMeetingResult.Denied,
      LiveKitMeetingResult.Unsupported,
      -> MeetingLookup.Rejected(MeetingPhase.NO_ACCESS)

      LiveKitMeetingResult.Unavailable ->
        MeetingLookup.Rejected(MeetingPhase.NETWORK_ERROR, retrySafe = true)
    }

  private companion object {
    /**
     * Has one thread and one queue slot, so a third concurrent start is rejected.
     */
    val capabilityWorker = ThreadPoolExecutor(
      1,
      1,
      0,
      TimeUnit.MILLISECONDS,
      ArrayBlockingQueue(1),
      ThreadFactory { runnable ->
        Thread(runnable, "meeting-public-capability").apply {
          // As a daemon thread, it does not keep the JVM alive.
          isDaemon = true
        }
      },
      ThreadPoolExecutor.AbortPolicy(),
    )
  }
}
