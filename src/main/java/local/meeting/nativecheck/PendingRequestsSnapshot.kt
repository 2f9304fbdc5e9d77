/*
 * Immutable state of the pending-requests screen; the no-argument default is the idle state with
 * no principal, rows or error.
 */
package local.meeting.nativecheck

data class PendingRequestsSnapshot(
  val phase: PendingRequestsPhase = PendingRequestsPhase.IDLE,
  val principalId: String? = null,
  val rows: List<PendingRequestRow> = emptyList(),
  val nextCursor: String? = null,
  val selectionBusy: Boolean = false,
  val error: PendingRequestsError? = null,
  val selectedRow: PendingRequestRow? = null,
)
