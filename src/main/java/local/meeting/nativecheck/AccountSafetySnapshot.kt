/*
 * Holds a principal, an account, session and progress flags, an issue, blocks, receipts and keyed
 * report drafts; every field has a default, so SafetySnapshot() is valid.
 */
package local.meeting.nativecheck

data class AccountSafetySnapshot(
    val principalId: String? = null,
    val account: String? = null,
    val productionSession: Boolean = false,
    val ready: Boolean = false,
    val busy: Boolean = false,
    val issue: String? = null,
    val updatingTarget: String? = null,
    val blocks: List<SafetyBlock> = emptyList(),
    val receipts: List<SafetyReceipt> = emptyList(),
    val pendingReports: Map<String, SafetyReportDraft> = emptyMap()
)
