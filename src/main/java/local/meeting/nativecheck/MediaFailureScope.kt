package local.meeting.nativecheck

/** Media resource affected by a failure or stop. */
enum class MediaFailureScope {
    MICROPHONE,
    PLAYBACK,
    SCREEN,
    UNSAFE_CAPTURE_STOP,
    ROOM,
    UNKNOWN,
}
