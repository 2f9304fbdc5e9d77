/*
 * Models a submission outcome: received with its receipt, rejected, or left unconfirmed.
 */
package local.meeting.nativecheck

sealed interface SafetySubmissionResult {
    data class Received(val receipt: SafetyReceipt) : SafetySubmissionResult
    data object Rejected : SafetySubmissionResult
    data object Unconfirmed : SafetySubmissionResult
}
