/*
 * Pairs whether a deployment source existed with its parsed profile, which is null on failure.
 */
package local.meeting.nativecheck

data class MeetingDeploymentResolution(
    val supplied: Boolean,
    val profile: MeetingClientDeployment?
)
