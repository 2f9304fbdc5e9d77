/*
 * One validated roster entry; mediaUserId stays null without a media binding.
 */
package local.meeting.nativecheck

data class MeetingLifecycleMember(
    val principalId: String,
    val role: String,
    val state: String,
    val mayUseMicrophone: Boolean,
    val mayShareScreen: Boolean,
    val mediaUserId: String? = null
)
