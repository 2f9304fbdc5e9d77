/*
 * Supplies an approved first-test plan, or null when none is approved.
 */
package local.meeting.nativecheck

interface TrustedFirstTestApprovalSource {
    fun approvedFirstTest(): AndroidFirstTestPlan?
}
