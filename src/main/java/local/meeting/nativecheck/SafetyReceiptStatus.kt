/*
 * Defines the two statuses a safety receipt can have.
 */
package local.meeting.nativecheck

enum class SafetyReceiptStatus { RECEIVED, RESOLVED }
