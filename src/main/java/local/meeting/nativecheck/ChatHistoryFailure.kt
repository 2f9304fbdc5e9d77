package local.meeting.nativecheck

internal enum class ChatHistoryFailure { NOT_VERIFIED, STORAGE_UNREADABLE }
