/*
 * Tracks one screen share as a state machine fed by events stamped with a generation token. begin
 * issues the token and accept applies events that carry it. A STOPPED event or retire bumps the
 * generation so older tokens are refused. Connection status is stored apart and only surfaces
 * through state while capture is ACTIVE.
 */
package local.meeting.nativecheck

class ScreenShareSession {
    private var capture = ShareState.OFF
    private var connected = true
    private var generation = 0L
    /**
     * RECONNECTING is derived, never stored: ACTIVE with connection(false) reads RECONNECTING,
     * while PAUSED stays PAUSED.
     */
    val state: ShareState
        get() = when {
            capture == ShareState.ACTIVE && !connected -> ShareState.RECONNECTING
            else -> capture
        }

    /**
     * Returns null unless OFF; otherwise enters CONSENT_PENDING and returns the bumped token, e.g.
     * generation 0 gives 1.
     */
    fun begin(): Long? {
        if (capture != ShareState.OFF) {
            return null
        }
        capture = ShareState.CONSENT_PENDING
        generation += 1L
        return generation
    }

    // Events carrying a stale generation token, or arriving while off, are ignored.
    fun accept(token: Long, event: ShareEvent): Boolean {
        if (token != generation || capture == ShareState.OFF) {
            return false
        }
        if (event == ShareEvent.STOPPED) {
            capture = ShareState.OFF
            generation += 1L
            return true
        }
        // While stopping or unsure whether the stop happened, only STOPPED is applied; other
        // events return false.
        if (capture == ShareState.STOPPING || capture == ShareState.STOP_UNKNOWN) {
            return false
        }
        when (event) {
            ShareEvent.STARTED -> {
                if (capture == ShareState.CONSENT_PENDING) {
                    capture = ShareState.ACTIVE
                }
            }
            ShareEvent.PAUSED -> {
                if (capture == ShareState.ACTIVE) {
                    capture = ShareState.PAUSED
                }
            }
            ShareEvent.RESUMED -> {
                if (capture == ShareState.PAUSED) {
                    capture = ShareState.ACTIVE
                }
            }
            ShareEvent.STOPPED -> Unit
        }
        return true
    }

    fun connection(value: Boolean) {
        connected = value
    }

    fun stop(): Boolean {
        if (capture in setOf(ShareState.OFF, ShareState.STOPPING, ShareState.STOP_UNKNOWN)) {
            return false
        }
        capture = ShareState.STOPPING
        return true
    }

    fun stopUnconfirmed() {
        capture = ShareState.STOP_UNKNOWN
    }

    fun retire() {
        generation += 1L
        capture = ShareState.OFF
        connected = true
    }
}
