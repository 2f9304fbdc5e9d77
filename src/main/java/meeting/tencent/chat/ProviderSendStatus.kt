/*
 * A send stays UNKNOWN until a matching SDK record confirms SDK_SENT.
 */
package meeting.tencent.chat

enum class ProviderSendStatus {
    UNKNOWN,
    SDK_SENT,
}
