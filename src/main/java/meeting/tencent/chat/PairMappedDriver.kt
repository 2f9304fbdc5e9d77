/*
 * Narrows a raw provider driver to one chat pair. Outgoing calls use the peer's chat user id.
 * Incoming records are kept only if they belong to the one-to-one conversation, and they are
 * rewritten to the pair's logical principal and peer ids. Every operation depends on current():
 * when it is false, calls throw, deliver null or drop the event.
 */
package meeting.tencent.chat

internal class PairMappedDriver(
    private val raw: ProviderSdkDriver,
    private val pair: ChatPairIdentity,
    private val current: () -> Boolean
) : ProviderSdkDriver {
    fun observePeer(listener: () -> Unit): () -> Unit =
        if (current()) raw.observeIncoming { peer -> if (peer == pair.peerChatUserId && current()) listener() } else { {} }

    /**
     * Maps the sender's chat id to a logical id. A record from a third sender, another peer or a
     * group yields null.
     */
    fun normalized(record: SdkTextRecord): SdkTextRecord? {
        if (!current() || record.peerId != pair.peerChatUserId || !record.groupId.isNullOrEmpty()) return null
        val logical = when (record.senderId) {
            pair.selfChatUserId -> pair.authority.principalId
            pair.peerChatUserId -> pair.authority.peerId
            else -> return null
        }
        return record.copy(senderId = logical, peerId = pair.authority.peerId)
    }

    override fun createText(exactText: String, signedMarker: String): SdkTextHandle {
        check(current())
        return raw.createText(exactText, signedMarker)
    }

    override fun send(handle: SdkTextHandle, peerId: String, done: (SdkTextRecord?) -> Unit): String? {
        // Callers pass the logical peer id, and the raw send goes to the peer's chat user id.
        check(current() && peerId == pair.authority.peerId)
        return raw.send(handle, pair.peerChatUserId) { sent -> done(sent?.let(::normalized)) }
    }

    override fun findExact(id: String, done: (List<SdkTextRecord>?) -> Unit) {
        check(current())
        raw.findExact(id) { records -> done(if (!current() || records == null) null else records.mapNotNull(::normalized)) }
    }

    fun latest(done: (List<SdkTextRecord>?) -> Unit) {
        if (!current()) return done(null)
        raw.latest(pair.peerChatUserId) { records -> done(if (!current() || records == null) null else records.mapNotNull(::normalized)) }
    }

    /**
     * For example, a 21-record page, or a 20-record page with one foreign sender, produces null
     * rather than a partial list.
     */
    fun history(after: SdkTextHandle?, done: (List<SdkTextRecord>?) -> Unit) {
        if (!current()) return done(null)
        raw.history(pair.peerChatUserId, after) { page ->
            // A page is dropped whole if it is too large or any record falls outside the pair.
            done(page?.takeIf { current() && it.size <= 20 }?.map(::normalized)?.takeIf { it.all { record -> record != null } }?.filterNotNull())
        }
    }

    override fun deleteLocal(handle: SdkTextHandle, done: (Boolean?) -> Unit) {
        check(current())
        raw.deleteLocal(handle) { deleted -> done(if (current()) deleted else null) }
    }
}
