/*
 * Failure reasons that ChatControlViewModel turns into revocation, stopped polling or a delayed
 * retry.
 */
package local.meeting.nativecheck

internal enum class ChatControlFailure { DENIED, NOT_CONFIGURED, UNAVAILABLE }
