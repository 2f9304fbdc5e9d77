package local.meeting.nativecheck

import meeting.tencent.chat.ProviderBounds
import meeting.tencent.chat.ProviderMetadata
import meeting.tencent.chat.ProviderMetadataVerifier
import meeting.tencent.chat.ProviderTrustedTime

/**
 * Signed metadata and trusted time for product (provider) chat with one peer, from the LOCAL_TEST
 * service at the session's https origin (LocalSessionProtocol transport, replies <= 4 KiB). The
 * provider message carries only the operationId as its marker; this service vouches for it. Wire
 * format, for the service to implement exactly (same reply rules as LocalPrivateChatClient:
 * Cache-Control no-store, no Set-Cookie, exact key sets, 403 v=1&scope=LOCAL_TEST&outcome=DENIED,
 * serverTimeMs never decreasing):
 *
 * POST /v1/chat-provider/prepare  peerId, textHash
 *   200 outcome=READY, keys v, scope, outcome, principalId, peerId, textHash, operationId, sentAtMs,
 *   expiresAtMs, serverTimeMs; exactly as /v1/private-chat/prepare (expiresAtMs = sentAtMs +
 *   604800000, 403 DENIED when the peer is not a contact or either side blocked the other). The
 *   service keeps the operation for its whole life.
 * POST /v1/chat-provider/verify  operationId, textHash
 *   200 outcome=VERIFIED, keys v, scope, outcome, principalId, peerId, operationId, textHash,
 *   sentAtMs, expiresAtMs, serverTimeMs: the prepared operation, answered when the caller is its
 *   principal or its peer and textHash is the prepared one, also after expiry. Otherwise 404 with
 *   exactly v=1&scope=LOCAL_TEST&outcome=NOT_FOUND.
 */
class ProviderMetadataClient(
    private val session: LocalRequestSession,
    private val peerId: String,
    private val current: () -> Boolean,
    clock: ChatMonotonicClock,
) : ProviderTrustedTime, ProviderMetadataVerifier {
    val origin: String = session.serviceOrigin
    private val time = ChatClockState(clock) { usable() }
    @Volatile private var latest: ChatTimeObservation? = null
    private var lowest = 0L

    private fun usable() = session.hasLiveCookie && runCatching { current() }.getOrDefault(false)

    private fun call(path: String, values: Map<String, String>): ChatReply? =
        if (!usable()) null else chatExchange(session, time, path, values)?.also { reply -> reply.time?.let { latest = it } }

    fun prepare(text: String): ChatTicket? = try {
        val hash = exactChatTextHash(text)
        if (!validChatText(text) || !peerId.chatId()) null
        else call("/v1/chat-provider/prepare", mapOf("peerId" to peerId, "textHash" to hash))
            ?.let { readyTicket(it, session.principalId, peerId, hash) }
    } catch (_: Exception) { null }

    fun verifyHash(operationId: String, textHash: String): ProviderMetadata? = try {
        val f = if (!operationId.chatId() || !textHash.chatHash()) null
            else call("/v1/chat-provider/verify", mapOf("operationId" to operationId, "textHash" to textHash))?.fields
        val metadata = f?.let {
            ProviderMetadata(it.getValue("principalId"), it.getValue("peerId"), operationId, textHash,
                chatInteger(it["sentAtMs"]) ?: 0, chatInteger(it["expiresAtMs"]) ?: 0)
        }
        // Only this conversation's operations, in either direction, with an exact lifetime.
        metadata?.takeIf {
            f.keys == verifiedKeys && f["outcome"] == "VERIFIED" && f["operationId"] == operationId && f["textHash"] == textHash &&
                setOf(it.principalId, it.peerId) == setOf(session.principalId, peerId) && chatLifetime(it.sentAtMs, it.expiresAtMs) &&
                it.sentAtMs <= chatInteger(f["serverTimeMs"])!!
        }
    } catch (_: Exception) { null }

    override fun verify(signedMarker: String, exactText: String): ProviderMetadata? = try {
        verifyHash(signedMarker, exactChatTextHash(exactText))
    } catch (_: Exception) { null }

    /**
     * Local and cheap: the adapter asks for it often while holding its lock. Each reply re-anchors
     * the time, and a later anchor may put the lower bound a little under the last one, so the
     * lower bound is held where it was (a step back would trip the adapter's clock fault for good).
     */
    @Synchronized
    override fun bounds(): ProviderBounds? {
        val now = latest?.takeIf { usable() }?.bounds() ?: return null
        lowest = maxOf(lowest, now.lowerMs)
        return ProviderBounds(lowest, maxOf(lowest, now.upperMs))
    }

    private companion object {
        val verifiedKeys = setOf(
            "v", "scope", "outcome", "principalId", "peerId", "operationId", "textHash", "sentAtMs", "expiresAtMs", "serverTimeMs",
        )
    }
}
