/*
 * Holds one guest's bearer token and admission status for a meeting, guarded by the object's
 * monitor. headers hands out bearer headers while allowed, update changes the status under fixed
 * rules, and release hands out the headers one last time and drops the token.
 */
package local.meeting.nativecheck

import java.net.CookieHandler

class GuestMeetingCredential(
    val meetingId: String,
    initialToken: String,
    private var status: GuestMeetingStatus
) {
    private var token: String? = initialToken
    val canEnter: Boolean
        @Synchronized get() = headers(admitted = true) != null

    @Synchronized
    fun headers(admitted: Boolean): Map<String, String>? {
        // Gives no headers when a process-wide cookie handler is installed, once the guest is
        // rejected, or when admission is required but the status is not ADMITTED.
        if (CookieHandler.getDefault() != null || status == GuestMeetingStatus.REJECTED ||
            admitted && status != GuestMeetingStatus.ADMITTED
        ) return null
        return token?.let { guestBearerHeaders(it) }
    }

    fun update(value: GuestMeetingStatus): GuestMeetingStatus? = synchronized(this) {
        token?.also {
            // REJECTED is final and ADMITTED never falls back to WAITING, so update(WAITING) after
            // admission returns ADMITTED.
            if (status != GuestMeetingStatus.REJECTED &&
                !(status == GuestMeetingStatus.ADMITTED && value == GuestMeetingStatus.WAITING)
            ) status = value
        } ?: return null
        status
    }

    @Synchronized
    fun release(): Map<String, String>? {
        // After release the token is null, so later calls to headers, update and release all
        // return null.
        val current = token ?: return null
        token = null
        return guestBearerHeaders(current)
    }
}
