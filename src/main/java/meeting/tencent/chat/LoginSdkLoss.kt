/*
 * Names the three ways an SDK login session can be lost.
 */
package meeting.tencent.chat

enum class LoginSdkLoss {
    KICKED_OFFLINE,
    SIGNATURE_EXPIRED,
    CONNECT_FAILED,
}
