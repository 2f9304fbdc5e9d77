/*
 * Holds one meeting's lifecycle snapshot for a role; the business expiry and both media
 * identifiers stay null unless supplied.
 */
package local.meeting.nativecheck

data class MeetingLifecycleState(
    val meetingId: String,
    val title: String,
    val phase: String,
    val role: String,
    val mediaConfigured: Boolean,
    val revision: Long,
    val expiresAtMillis: Long,
    val members: List<MeetingLifecycleMember>,
    val businessExpiry: String? = null,
    val mediaSdkAppId: Int? = null,
    val mediaRoomId: Int? = null
)
