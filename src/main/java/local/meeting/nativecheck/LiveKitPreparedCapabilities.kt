/*
 * Holds one session's capability observation as a one-time token that expires five seconds after
 * the observation.
 */
package local.meeting.nativecheck

import java.util.concurrent.atomic.AtomicBoolean

class LiveKitPreparedCapabilities internal constructor(
  private val owner: LocalRequestSession,
  private val availability: LiveKitAvailability,
  private val observedNanos: Long,
) {
  private val consumed = AtomicBoolean(false)

  // Single use, only for the owning session and within five seconds of the observation.
  internal fun consume(
    session: LocalRequestSession,
    nowNanos: Long = System.nanoTime(),
  ): LiveKitAvailability? {
    // Only SUPPORTED can be consumed, and the owner is compared by identity.
    if (availability != LiveKitAvailability.SUPPORTED || owner !== session) {
      return null
    }
    val age = nowNanos - observedNanos
    // For example, an observation at 1_000 and a now of 5_000_001_000 gives an age of
    // 5_000_000_000, which is accepted. A negative age fails. The compareAndSet runs last, so a
    // rejected call does not use up the token.
    if (age !in 0..5_000_000_000L || !consumed.compareAndSet(false, true)) {
      return null
    }
    return availability
  }

  override fun toString(): String = "LiveKitPreparedCapabilities(PUBLIC_METADATA)"
}
