/*
 * Holds a user signature and private map key, and redacts both in toString.
 */
package local.meeting.nativecheck

class RealMeetingCredentials(
    val userSig: String,
    val privateMapKey: String,
) {
    override fun toString(): String = "RealMeetingCredentials(REDACTED)"
}
