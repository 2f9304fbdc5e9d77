/*
 * Enumerates screen-share states; ScreenShareSession derives RECONNECTING rather than storing it.
 */
package local.meeting.nativecheck

enum class ShareState {
    OFF,
    CONSENT_PENDING,
    ACTIVE,
    PAUSED,
    RECONNECTING,
    STOPPING,
    STOP_UNKNOWN
}
