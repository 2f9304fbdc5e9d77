/*
 * Lists the events ScreenShareSession.accept uses to move share state.
 */
package local.meeting.nativecheck

enum class ShareEvent { STARTED, PAUSED, RESUMED, STOPPED }
