package local.meeting.nativecheck

/**
 * Where the contacts read currently is.
 */
enum class ContactsPhase { IDLE, LOADING, READY, FAILED }
