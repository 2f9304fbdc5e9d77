/*
 * Holds deployment settings and rejects bad combinations at construction: a secure endpoint,
 * positive sdkAppId, non-negative chatSdkAppId, at most sixteen distinct chat origins each passed
 * through canonicalChatNetworkOrigin, and chat ids plus origins whenever private chat is on.
 */
package local.meeting.nativecheck

import java.util.Collections

/** Client deployment settings, validated on construction. */
class MeetingClientDeployment(
    val endpoint: ServiceEndpoint,
    val sdkAppId: Int,
    val capabilities: MeetingClientCapabilities? = null,
    val chatSdkAppId: Int = 0,
    chatNetworkOrigins: List<String> = emptyList(),
) {
    /**
     * Copying before wrapping keeps later changes to the caller's list out.
     */
    val chatNetworkOrigins: List<String> = Collections.unmodifiableList(chatNetworkOrigins.toList())

    init {
        require(endpoint.secure && sdkAppId > 0 && chatSdkAppId >= 0 && chatNetworkOrigins.size <= 16)
        // Duplicates fail here, e.g. ["a","a"] gives set size 1 against 2.
        require(chatNetworkOrigins.toSet().size == chatNetworkOrigins.size)
        chatNetworkOrigins.forEach { canonicalChatNetworkOrigin(it) }
        if (capabilities?.privateChat == true) {
            require(chatSdkAppId > 0 && chatNetworkOrigins.isNotEmpty())
        }
    }

    /**
     * Unlike creation and text, null capabilities leaves chat disabled.
     */
    val productChatEnabled: Boolean
        get() = capabilities?.privateChat == true

    /** Without capabilities, creation and text stay enabled. */
    val creationEnabled: Boolean
        get() = capabilities?.meetingCreation ?: true

    val textEnabled: Boolean
        get() = capabilities?.meetingText ?: true
}
