/*
 * Bundles an operation id, category and details text for one report.
 */
package local.meeting.nativecheck

data class SafetyReportDraft(
    val operationId: String,
    val category: SafetyCategory,
    val details: String
)
