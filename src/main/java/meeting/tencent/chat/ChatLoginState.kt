/*
 * Lists the nine states a chat login can report, from DISABLED to CLOSED.
 */
package meeting.tencent.chat

enum class ChatLoginState {
    DISABLED,
    IDLE,
    LOGGING_OUT,
    FETCHING_TICKET,
    LOGGING_IN,
    SDK_LOGIN_OBSERVED,
    FAILED,
    BLOCKED,
    CLOSED,
}
