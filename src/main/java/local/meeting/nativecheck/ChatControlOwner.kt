/*
 * Identifies the signed-in principal and chat account behind a control ticket; lifecycleOwner
 * keeps only the four session fields and drops app, user, site and data center.
 */
package local.meeting.nativecheck

import meeting.tencent.chat.ChatLoginOwner

internal data class ChatControlOwner(
        val principalId: String,
        val authVersion: String,
        val sessionNonce: String,
        val sessionExpiresAtMillis: Long,
        val sdkAppId: Int,
        val selfChatUserId: String,
        val consoleSite: String,
        val dataCenter: String
) {
    fun lifecycleOwner() = ChatLoginOwner(
            principalId,
            authVersion,
            sessionNonce,
            sessionExpiresAtMillis
    )
}
