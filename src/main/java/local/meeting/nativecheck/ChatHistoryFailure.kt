/*
 * Failure categories separating an unverified state from unreadable storage.
 */
package local.meeting.nativecheck

enum class ChatHistoryFailure { NOT_VERIFIED, STORAGE_UNREADABLE }
