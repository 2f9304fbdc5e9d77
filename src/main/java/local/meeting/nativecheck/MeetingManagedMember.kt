/*
 * Pairs a principal with its role and admission text, as listed in MeetingManagement.
 */
package local.meeting.nativecheck

data class MeetingManagedMember(val principalId: String, val role: String, val admission: String)
