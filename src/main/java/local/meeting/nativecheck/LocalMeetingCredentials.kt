/*
 * Holds a user signature and private map key, and hides both from toString.
 */
package local.meeting.nativecheck

class LocalMeetingCredentials(
    val userSig: String,
    val privateMapKey: String,
) {
    override fun toString(): String = "LocalMeetingCredentials(REDACTED)"
}
