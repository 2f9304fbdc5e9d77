/*
 * Groups a provider authority, chat account adapter, metadata client and current() check, with
 * sdkAppId defaulting to 0.
 */
package local.meeting.nativecheck

import meeting.tencent.chat.ChatAccountAdapter
import meeting.tencent.chat.ProviderAuthority

data class ProviderChatBinding(
    val authority: ProviderAuthority,
    val adapter: ChatAccountAdapter,
    val metadata: ProviderMetadataClient,
    val current: () -> Boolean,
    val sdkAppId: Int = 0
)
