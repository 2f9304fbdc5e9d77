/*
 * Supplies a ProviderSdkDriver for messages, or null.
 */
package meeting.tencent.chat

interface ProviderSdkSource {
    fun messages(): ProviderSdkDriver?
}
