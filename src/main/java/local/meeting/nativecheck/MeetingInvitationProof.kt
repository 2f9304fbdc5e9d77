/*
 * Pairs an outcome string with a locator that may be null.
 */
package local.meeting.nativecheck

data class MeetingInvitationProof(val outcome: String, val locator: String?)
