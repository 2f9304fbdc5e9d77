/*
 * Lists the states a private chat can be in.
 */
package local.meeting.nativecheck

enum class PrivateChatPhase { READY, PREPARING, PREPARE_FAILED, UNKNOWN, SENT, EXPIRED_LOCAL, EXPIRED_PROOF }
