/*
 * Lists four restoration stages: not started, restoring, retry and finished.
 */
package local.meeting.nativecheck

enum class AccountRestoration {
    NOT_STARTED,
    RESTORING,
    RETRY,
    FINISHED
}
