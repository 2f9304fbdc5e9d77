/*
 * Names the four kinds of result that a local login observation can report.
 */
package local.meeting.nativecheck

enum class LocalLoginKind {
    BUSINESS,
    CHANGE_REQUIRED,
    DENIED,
    UNKNOWN
}
