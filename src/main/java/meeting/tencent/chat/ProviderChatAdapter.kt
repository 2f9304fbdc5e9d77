/*
 * Decides whether one-to-one provider chat text may be sent or shown, based on signed metadata,
 * the current authority and a trusted clock window. submit verifies a request and registers a
 * ProviderOperation as the single active send. It then calls createText and send, and the SDK
 * callback, or a later recover through findExact, completes the operation to SDK_SENT and caches
 * the record. visible reduces SDK rows to verified, live messages for the current pair. submit,
 * restoreOriginal, recover and visible sweep expired state first, and any failed check runs
 * failClosed, which empties the cache and operation payloads.
 */
package meeting.tencent.chat

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Collections

/**
 * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000), the same span as
 * MESSAGE_TTL_MS.
 */
const val PROVIDER_RETENTION_MS: Long = 7L * 24L * 60L * 60L * 1000L

/** Largest integer a double holds exactly (2^53 - 1). */
private const val safeInteger: Long = 9007199254740991L

/**
 * True only for non-blank text with no NUL that a strict UTF-8 encoder accepts; an unpaired
 * surrogate makes encode throw, and the catch turns that into false.
 */
internal fun String.validText(): Boolean = try {
    val strict = Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    strict.encode(CharBuffer.wrap(this))
    isNotBlank() && '\u0000' !in this
} catch (e: Exception) {
    false
}

/**
 * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters as TEXT_HASH_PATTERN expects;
 * throws IllegalArgumentException for text validText rejects.
 */
fun providerTextHash(text: String): String {
    require(text.validText())
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}

class ProviderChatAdapter(
    private val driver: ProviderSdkDriver,
    private val currentAuthority: () -> ProviderAuthority?,
    private val trustedTime: ProviderTrustedTime = ProviderTrustedTime { null },
    private val verifier: ProviderMetadataVerifier = ProviderMetadataVerifier { _, _ -> null },
) {
    // Volatile because revoke is not synchronized; once set, current() never returns an authority
    // again.
    @Volatile private var closed = false
    // The one send that may still be unconfirmed; while its status is UNKNOWN, submit refuses new
    // sends.
    private var active: ProviderOperation? = null
    // Lowest bound accepted so far; a later reading with a smaller lower bound counts as a clock
    // fault.
    private var lastLower: Long? = null
    // Latched: after one invalid or throwing time reading, bounds() returns null for the adapter's
    // lifetime, so every later time check fails closed.
    private var clockFault = false
    private val operations = mutableListOf<ProviderOperation>()
    private data class Cached(val record: SdkTextRecord, val metadata: ProviderMetadata, val authority: ProviderAuthority)
    private val cache = LinkedHashMap<String, Cached>()
    // Entries are never removed, so requestDelete issues at most one delete per record id.
    private val deletions = LinkedHashMap<String, ProviderDeleteStatus>()

    fun revoke() { closed = true }
    // Gives the supplied authority only when both ids match PRINCIPAL_PATTERN, differ, and the
    // token is non-blank; a closed adapter or throwing supplier gives null.
    private fun current(): ProviderAuthority? = try {
        if (closed) null else currentAuthority()?.takeIf {
            PRINCIPAL_PATTERN.matches(it.principalId) && PRINCIPAL_PATTERN.matches(it.peerId) &&
                it.principalId != it.peerId && it.token.isNotBlank()
        }
    } catch (_: Exception) { null }

    private fun bounds(): ProviderBounds? = try {
        if (clockFault) null else trustedTime.bounds()?.takeIf {
            val previous = lastLower
            // Example: with lastLower 1000, a reading (900, 2000) sets clockFault, while (1000,
            // 2000) is accepted.
            val ok = it.lowerMs in 1L until TIME_LIMIT && it.lowerMs <= it.upperMs && it.upperMs < TIME_LIMIT &&
                (previous == null || it.lowerMs >= previous)
            if (!ok) clockFault = true else lastLower = it.lowerMs
            ok
        }
    } catch (_: Exception) { clockFault = true; null }

    // Metadata must name two distinct well-formed ids, hash exactly this text and expire exactly
    // MESSAGE_TTL_MS after sentAtMs; anything else, or a verifier exception, gives null.
    private fun verified(marker: String, text: String): ProviderMetadata? = try {
        if (marker.isEmpty() || !text.validText()) null
        else verifier.verify(marker, text)?.takeIf {
            PRINCIPAL_PATTERN.matches(it.principalId) && PRINCIPAL_PATTERN.matches(it.peerId) &&
                it.principalId != it.peerId && PRINCIPAL_PATTERN.matches(it.operationId) &&
                it.textHash == providerTextHash(text) && it.sentAtMs in 1L until SENT_LIMIT &&
                it.expiresAtMs == it.sentAtMs + MESSAGE_TTL_MS
        }
    } catch (_: Exception) { null }

    // Bounds are read only while the authority still equals the one the caller checked, so a
    // switch mid-operation fails like a clock fault.
    private fun freshBounds(authority: ProviderAuthority): ProviderBounds? =
        if (current() == authority) bounds() else null
    // The whole clock window must lie inside [sentAtMs, expiresAtMs): with sentAtMs 1000, bounds
    // (999, 1500) fail because the send may still lie in the future.
    private fun live(metadata: ProviderMetadata, bounds: ProviderBounds): Boolean =
        metadata.sentAtMs <= bounds.lowerMs && bounds.upperMs < metadata.expiresAtMs

    // Operations stay registered, so dedup and the active slot keep working, but lose their text,
    // SDK handle and any parked result.
    private fun failClosed() {
        sweep()
        cache.clear()
        operations.forEach { it.payload = null; it.handle = null; it.synchronousResult = null }
    }

    @Synchronized
    fun submit(request: ProviderRequest, dispatchGate: ProviderDispatchGate? = null): ProviderOperation? {
        if (closed) return null
        sweep()
        // A missing or different authority is refused without failing closed.
        if (current() != request.authority) return null
        val metadata = verified(request.signedMarker, request.exactText) ?: run { failClosed(); return null }
        val bounds = freshBounds(request.authority) ?: run { failClosed(); return null }
        if (metadata.principalId != request.authority.principalId || metadata.peerId != request.authority.peerId ||
            !live(metadata, bounds)) { failClosed(); return null }
        // A retry with the same marker or operation id gets the original operation back only when
        // authority, marker and metadata all match, otherwise null; this runs before the active
        // check so retries work while a send is unconfirmed.
        operations.firstOrNull { it.signedMarker == request.signedMarker || it.metadata.operationId == metadata.operationId }?.let {
            return if (it.authority == request.authority && it.signedMarker == request.signedMarker && it.metadata == metadata) it else null
        }
        if (active?.status == ProviderSendStatus.UNKNOWN) return null
        // A gate that returns false or throws stops the send before any SDK handle exists.
        if (dispatchGate != null && runCatching { dispatchGate.beforeCreate() }.getOrDefault(false).not()) {
            failClosed(); return null
        }
        val operation = ProviderOperation(request.authority, request.signedMarker, metadata, request.exactText)
        // Registered before createText, so a failure there leaves an UNKNOWN active operation that
        // blocks further sends until sweep drops it after expiry.
        active = operation
        operations += operation
        val handle = try { driver.createText(request.exactText, request.signedMarker) }
        catch (_: Exception) { failClosed(); return operation }
        operation.handle = handle
        // Time passes during createText, so the authority and clock window are checked again
        // before sending.
        val sendBounds = freshBounds(operation.authority)
        if (sendBounds == null || !live(operation.metadata, sendBounds)) {
            failClosed()
            return operation
        }
        if (dispatchGate != null && runCatching { dispatchGate.beforeSend() }.getOrDefault(false).not()) {
            failClosed()
            return operation
        }
        // The SDK may report the result before send returns; completion is then deferred until after it.
        operation.issuing = true
        // An empty id or one over 256 characters is stored as null, so no record can match it
        // later.
        try {
            operation.sdkId = driver.send(handle, operation.authority.peerId) { record ->
                synchronized(this) {
                    /**
                     * submit holds this monitor during send: a callback on the same thread
                     * re-enters and is parked, because sdkId is not yet set and matching would
                     * fail; a callback on another thread waits until submit returns and then
                     * completes directly.
                     */
                    if (operation.issuing) {
                        operation.synchronousObserved = true
                        operation.synchronousResult = record
                    } else complete(operation, record)
                }
            }?.takeIf { it.isNotEmpty() && it.length <= 256 }
        } catch (_: Exception) {
            // Any result parked during send is completed before the failure is handled; ordinary
            // exceptions end with the operation returned as UNKNOWN.
            operation.issuing = false
            if (operation.synchronousObserved) {
                val captured = operation.synchronousResult
                operation.synchronousResult = null
                operation.synchronousObserved = false
                complete(operation, captured)
            }
            sweep()
            return operation
        } catch (failure: Throwable) {
            // Non-Exception throwables also flush a parked result, then propagate.
            operation.issuing = false
            if (operation.synchronousObserved) {
                val captured = operation.synchronousResult
                operation.synchronousResult = null
                operation.synchronousObserved = false
                complete(operation, captured)
            }
            throw failure
        }
        // The parked result is completed only now, with sdkId set, so matching can compare record
        // ids.
        operation.issuing = false
        if (operation.synchronousObserved) {
            val captured = operation.synchronousResult
            operation.synchronousResult = null
            operation.synchronousObserved = false
            complete(operation, captured)
            sweep()
            return operation
        }
        sweep()
        return operation
    }

    // A record matches only if it verifies to identical metadata and carries the operation's SDK
    // id, marker, sender and peer, no group and the sent flag.
    private fun matching(op: ProviderOperation, r: SdkTextRecord): Boolean {
        val metadata = verified(r.marker, r.exactText)
        return metadata != null && r.id == op.sdkId && r.marker == op.signedMarker && metadata == op.metadata &&
            r.senderId == op.authority.principalId && r.peerId == op.authority.peerId && r.groupId.isNullOrEmpty() && r.sent
    }

    // An authority change or dead clock window fails the adapter closed; a null or unmatched
    // record leaves status UNKNOWN, so the operation stays active.
    private fun complete(op: ProviderOperation, record: SdkTextRecord?) {
        sweep()
        if (closed) return
        if (current() != op.authority) { failClosed(); return }
        val matched = record != null && matching(op, record)
        val bounds = freshBounds(op.authority)
        if (bounds == null || !live(op.metadata, bounds)) { failClosed(); return }
        if (matched) {
            op.status = ProviderSendStatus.SDK_SENT
            cache[record!!.id] = Cached(record, op.metadata, op.authority)
        }
    }

    /** Restores the active operation for a message already sent under the given metadata and SDK id. */
    @Synchronized
    fun restoreOriginal(authority: ProviderAuthority, metadata: ProviderMetadata, sdkId: String): ProviderOperation? {
        sweep()
        // sdkId must be 1 to 256 characters with no control characters (below 0x20, or 0x7f).
        if (current() != authority || sdkId.isBlank() || sdkId.length > 256 || sdkId.any { it.code < 0x20 || it.code == 0x7f }) return null
        if (metadata.principalId != authority.principalId || metadata.peerId != authority.peerId ||
            !OPERATION_PATTERN.matches(metadata.operationId) || !TEXT_HASH_PATTERN.matches(metadata.textHash) ||
            metadata.sentAtMs !in 1L until SENT_LIMIT || metadata.expiresAtMs != metadata.sentAtMs + MESSAGE_TTL_MS
        ) return null
        val freshBounds = freshBounds(authority) ?: return null
        if (!live(metadata, freshBounds)) return null
        // An existing active operation is returned only if it is this same send; otherwise null,
        // so restoring never displaces it.
        val operation = active
        if (operation != null) {
            return operation.takeIf {
                it.authority == authority && it.metadata == metadata && it.sdkId == sdkId
            }
        }
        // The rebuilt operation puts the operation id in the marker position, holds no text, and
        // stays UNKNOWN until recover confirms it.
        return ProviderOperation(authority, metadata.operationId, metadata, "").apply {
            payload = null
            this.sdkId = sdkId
            active = this
            operations += this
        }
    }

    @Synchronized
    fun recover(original: ProviderOperation) {
        sweep()
        if (closed || current() != original.authority) return
        val sdkId = original.sdkId ?: return
        val bounds = freshBounds(original.authority)
        if (bounds == null || !live(original.metadata, bounds)) {
            failClosed(); return
        }
        try {
            driver.findExact(sdkId) { records ->
                synchronized(this) {
                    // Exactly one record with this id is required; none, several or a null list
                    // leaves the operation unchanged, as does a thrown lookup.
                    if (current() == original.authority) records?.filter { it.id == sdkId }?.singleOrNull()
                        ?.let { complete(original, it) }
                }
            }
        } catch (_: Exception) { }
    }

    @Synchronized
    fun visible(records: List<SdkTextRecord>): List<ProviderVisibleMessage> {
        sweep()
        val authority = current() ?: return emptyList()
        val staged = mutableListOf<Cached>(); val ids = HashSet<String>()
        for (record in records) {
            // Rows count in both directions: principal to peer, or peer to principal.
            val metadata = verified(record.marker, record.exactText) ?: continue
            if (metadata.principalId != authority.principalId || metadata.peerId != authority.peerId) {
                if (metadata.principalId != authority.peerId || metadata.peerId != authority.principalId) continue
            }
            // ids.add runs last, so only the first otherwise valid row for each id counts.
            if (record.senderId != metadata.principalId || record.peerId != authority.peerId ||
                !record.groupId.isNullOrEmpty() || record.id.isEmpty() || !ids.add(record.id)
            ) continue
            // Any row outside the live window empties the whole result; a row already past expiry
            // is also deleted locally first.
            val freshBounds = freshBounds(authority) ?: run { failClosed(); return emptyList() }
            if (!live(metadata, freshBounds)) {
                if (freshBounds.upperMs >= metadata.expiresAtMs) {
                    requestDelete(Cached(record, metadata, authority))
                }
                failClosed()
                return emptyList()
            }
            staged += Cached(record, metadata, authority)
        }
        // The clock is read again after sweep so no staged row is returned if it expired during
        // the loop.
        sweep()
        val bounds = freshBounds(authority)
        if (bounds == null || staged.any { !live(it.metadata, bounds) }) {
            failClosed(); return emptyList()
        }
        return staged.map {
            cache[it.record.id] = it
            ProviderVisibleMessage(it.record.id, it.record.senderId, it.record.exactText, it.metadata)
        }.let { Collections.unmodifiableList(it) }
    }

    private fun requestDelete(item: Cached) {
        if (deletions.containsKey(item.record.id) || current() != item.authority) return
        val id = item.record.id
        // REQUESTED is written before the call, so a callback that runs inside deleteLocal is not
        // overwritten.
        deletions[id] = ProviderDeleteStatus.REQUESTED
        try {
            driver.deleteLocal(item.record.handle) { ok ->
                synchronized(this) {
                    // ACKNOWLEDGED needs an open adapter, the same authority and an explicit true;
                    // false, null or a changed authority give UNKNOWN.
                    deletions[id] = if (!closed && current() == item.authority && ok == true) {
                        ProviderDeleteStatus.ACKNOWLEDGED
                    } else ProviderDeleteStatus.UNKNOWN
                }
            }
        } catch (_: Exception) {
            deletions[id] = ProviderDeleteStatus.UNKNOWN
        }
    }

    @Synchronized
    fun sweep() {
        val authority = current(); val bounds = bounds()
        // Expired on authority change, missing clock, or upper bound at or past expiry; deletes
        // are requested only in the last case.
        fun expired(owner: ProviderAuthority, metadata: ProviderMetadata): Boolean =
            authority != owner || bounds == null || bounds.upperMs >= metadata.expiresAtMs
        cache.entries.removeIf { entry ->
            val item = entry.value
            expired(item.authority, item.metadata).also { remove ->
                if (remove && authority == item.authority && bounds?.upperMs?.let { it >= item.metadata.expiresAtMs } == true) requestDelete(item)
            }
        }
        // Example: expiresAtMs 5000 with bounds (4990, 5010) scrubs the operation and requests its
        // delete but keeps it registered; bounds (5000, 5020) then removes it and frees the active
        // slot.
        val iterator = operations.iterator()
        while (iterator.hasNext()) {
            val operation = iterator.next()
            if (expired(operation.authority, operation.metadata)) {
                val handle = operation.handle
                val sdkId = operation.sdkId
                if (authority == operation.authority &&
                    bounds?.upperMs?.let { it >= operation.metadata.expiresAtMs } == true &&
                    handle != null && sdkId != null
                ) {
                    // A synthetic unsent record only carries the handle and id into requestDelete.
                    requestDelete(Cached(
                        SdkTextRecord(handle, sdkId, operation.authority.principalId,
                            operation.authority.peerId, null, operation.signedMarker, operation.payload ?: "", false),
                        operation.metadata, operation.authority,
                    ))
                }
                operation.payload = null
                operation.handle = null
                operation.synchronousResult = null
            }
            if (bounds != null && bounds.lowerMs >= operation.metadata.expiresAtMs) {
                if (active === operation) active = null
                iterator.remove()
            }
        }
    }

    @Synchronized internal fun historyBounds(): ProviderBounds? =
        current()?.let { freshBounds(it) }
    @Synchronized internal fun discardVisible() { cache.clear() }
    @Synchronized fun deletion(id: String): ProviderDeleteStatus? = deletions[id]
    // Unlike revoke, close also drops cached and operation state; deletions is kept, so deletion()
    // still answers.
    @Synchronized fun close() { closed = true; cache.clear(); operations.forEach { it.payload = null; it.handle = null; it.synchronousResult = null }; operations.clear(); active = null }

    private companion object {
        val PRINCIPAL_PATTERN = Regex("[A-Za-z0-9_-]{1,128}")
        val OPERATION_PATTERN = Regex("[A-Za-z0-9_-]{1,128}")
        val TEXT_HASH_PATTERN = Regex("[0-9a-f]{64}")
        /**
         * 2^53, so every accepted time stays exactly representable as a double.
         */
        const val TIME_LIMIT = 9_007_199_254_740_992L
        const val MESSAGE_TTL_MS = 604_800_000L
        /**
         * TIME_LIMIT minus MESSAGE_TTL_MS (9,007,199,254,740,992 − 604,800,000), so sentAtMs +
         * MESSAGE_TTL_MS stays below TIME_LIMIT.
         */
        const val SENT_LIMIT = 9_007_198_649_940_992L
    }
}
