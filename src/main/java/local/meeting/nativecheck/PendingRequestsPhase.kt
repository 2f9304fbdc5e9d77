/*
 * Lists five phases for pending requests; no transitions between them are defined here.
 */
package local.meeting.nativecheck

enum class PendingRequestsPhase { IDLE, LOADING, READY, FAILED, DETAIL }
