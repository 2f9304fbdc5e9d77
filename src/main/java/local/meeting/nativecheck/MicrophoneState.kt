/*
 * Six microphone states, including pending permission and an unknown stop outcome.
 */
package local.meeting.nativecheck

enum class MicrophoneState { OFF, PERMISSION_PENDING, DENIED, REQUESTED_UNVERIFIED, STOPPING, STOP_UNKNOWN }
