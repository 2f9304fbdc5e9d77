/*
 * States of a local delete: requested, acknowledged, or unconfirmed.
 */
package meeting.tencent.chat

enum class ProviderDeleteStatus {
    REQUESTED,
    ACKNOWLEDGED,
    UNKNOWN,
}
