/*
 * Wraps a chat driver and provider adapter to offer incoming-message listeners and paged history
 * loading with validation. Listener registrations are kept in a lock-guarded set so that revoke
 * and close can release all of them, and a recorded release failure blocks any further
 * registration. History loading starts with latestPage, which resets state, and then walks
 * backward with olderPage using a cursor that holds the last raw handle and the earliest row
 * expiry. A page epoch, bumped on every reset and on revoke, makes callbacks from superseded loads
 * report null instead of changing state.
 */
package meeting.tencent.chat

import java.util.concurrent.atomic.AtomicBoolean

class ChatAccountAdapter internal constructor(
        private val driver: PairMappedDriver,
        private val adapter: ProviderChatAdapter,
) {
    /**
     * Cursor for the next older page; once the adapter's upper bound reaches expiresAtMs, the
     * cursor is no longer used.
     */
    private data class Cursor(val handle: SdkTextHandle, val expiresAtMs: Long)

    private val eventLock = Any()
    private val incoming = mutableSetOf<() -> Unit>()
    private var cursor: Cursor? = null
    /**
     * Each load captures this value, and a mismatch when its callback runs marks that load as
     * stale.
     */
    @Volatile private var pageEpoch = 0L
    @Volatile private var revoked = false
    private var retirementFailure: Exception? = null
    /**
     * Ids delivered since the last reset, used to reject repeats across pages; the total is capped
     * at 4096.
     */
    private val seen = hashSetOf<String>()

    fun observeIncoming(listener: () -> Unit): () -> Unit =
            synchronized(eventLock) {
                // Throws IllegalStateException after revoke or after a release has failed.
                check(!revoked && retirementFailure == null)
                val active = AtomicBoolean(true)
                val release =
                        driver.observePeer {
                            if (active.get() && !revoked) {
                                listener()
                            }
                        }
                // Releases the peer observer at most once.
                val guarded: () -> Unit = {
                    if (active.compareAndSet(true, false)) {
                        release()
                    }
                }
                incoming.add(guarded)
                // The returned unsubscribe runs the guarded release, keeps any failure so later
                // registrations are refused, and always drops the entry from the set.
                fun() =
                        synchronized(eventLock) {
                            try {
                                guarded()
                            } catch (failure: Exception) {
                                retirementFailure = failure
                                throw failure
                            } finally {
                                incoming.remove(guarded)
                            }
                        }
            }

    private fun detachIncoming() {
        synchronized(eventLock) {
            // Set first so that peer events arriving during teardown no longer reach listeners.
            revoked = true
            for (off in incoming.toList()) {
                try {
                    off()
                } catch (failure: Exception) {
                    retirementFailure = failure
                }
            }
            incoming.clear()
            // Any failure is rethrown only after every release has been attempted; because it
            // stays recorded, later calls throw it again.
            retirementFailure?.let { throw it }
        }
    }

    fun latest(execute: (() -> Unit) -> Unit, done: (List<ProviderVisibleMessage>?) -> Unit) =
            latestPage(execute) { page -> done(page?.rows) }

    fun latestPage(execute: (() -> Unit) -> Unit, done: (ProviderHistoryPage?) -> Unit) {
        clearHistory()
        page(after = null, execute, done)
    }

    fun olderPage(execute: (() -> Unit) -> Unit, done: (ProviderHistoryPage?) -> Unit) {
        val token = cursor
        val bounds = adapter.historyBounds()
        // Resets and reports null when there is no cursor, no bounds, or the cursor's earliest row
        // expiry has been reached.
        if (token == null || bounds == null || bounds.upperMs >= token.expiresAtMs) {
            clearHistory()
            done(null)
            return
        }
        page(token, execute, done)
    }

    private fun clearHistory() {
        // Invalidates every load still in flight.
        pageEpoch += 1
        cursor = null
        seen.clear()
        adapter.discardVisible()
    }

    private fun page(
            after: Cursor?,
            execute: (() -> Unit) -> Unit,
            done: (ProviderHistoryPage?) -> Unit,
    ) {
        val startEpoch = pageEpoch
        val completed = AtomicBoolean(false)
        // Lets the driver callback or the catch block claim completion once, so done runs at most
        // once per load.
        fun finish(task: () -> Unit) {
            if (completed.compareAndSet(false, true)) execute(task) else Unit
        }
        try {
            driver.history(after?.handle) { raw ->
                finish {
                    // A newer reset has happened, so this result is discarded without touching the
                    // current state.
                    if (startEpoch != pageEpoch) {
                        done(null)
                        return@finish
                    }
                    val ids = raw?.map { it.id }
                    // Rejects null, blank, over-long, control-character, duplicate or already-seen
                    // ids, and any page that would push the seen count above 4096.
                    if (raw == null ||
                                    ids == null ||
                                    ids.any {
                                        it.isBlank() ||
                                                it.length > 256 ||
                                                it.any { char -> char.code < 0x20 || char == '\u007F' }
                                    } ||
                                    ids.toSet().size != ids.size ||
                                    ids.any { it in seen } ||
                                    seen.size + ids.size > 4_096
                    ) {
                        clearHistory()
                        done(null)
                        return@finish
                    }
                    if (after != null) {
                        // Bounds may have moved while the load was pending, so cursor expiry is
                        // checked again before rows are built.
                        val beforePage = adapter.historyBounds()
                        if (beforePage == null || beforePage.upperMs >= after.expiresAtMs) {
                            clearHistory()
                            done(null)
                            return@finish
                        }
                    }
                    adapter.discardVisible()
                    val rows = adapter.visible(raw)
                    val bounds = adapter.historyBounds()
                    // Rows must fall inside the adapter's bounds and map one-to-one onto the raw
                    // records; otherwise the whole history resets.
                    if (
                            (raw.isNotEmpty() &&
                                    (bounds == null ||
                                            rows.any {
                                                it.metadata.sentAtMs > bounds.lowerMs ||
                                                        bounds.upperMs >= it.metadata.expiresAtMs
                                            })) ||
                                    rows.size != raw.size ||
                                    after != null &&
                                            (bounds == null || bounds.upperMs >= after.expiresAtMs)
                    ) {
                        clearHistory()
                        done(null)
                        return@finish
                    }
                    seen.addAll(ids)
                    cursor =
                            if (raw.size == HISTORY_LIMIT) {
                                Cursor(
                                        raw.last().handle,
                                        rows.minOf { it.metadata.expiresAtMs },
                                )
                            } else {
                                null
                            }
                    done(ProviderHistoryPage(rows, cursor != null))
                }
            }
        } catch (e: Exception) {
            // If the callback has already claimed completion, the exception is swallowed without
            // calling done.
            if (completed.compareAndSet(false, true)) {
                // Skips the reset if a newer load has already reset the state.
                if (startEpoch == pageEpoch) clearHistory()
                done(null)
            }
        }
    }
    fun submit(request: ProviderRequest, dispatchGate: ProviderDispatchGate? = null) =
            adapter.submit(request, dispatchGate)
    fun recover(original: ProviderOperation) = adapter.recover(original)
    fun restoreOriginal(authority: ProviderAuthority, metadata: ProviderMetadata, sdkId: String) =
            adapter.restoreOriginal(authority, metadata, sdkId)

    fun visible(rawRecords: List<SdkTextRecord>): List<ProviderVisibleMessage> {
        adapter.sweep()
        // Records that driver.normalized maps to null are dropped before the adapter filters them.
        return adapter.visible(rawRecords.mapNotNull { driver.normalized(it) })
    }
    fun sweep() {
        adapter.sweep()
        val bounds = adapter.historyBounds()
        val token = cursor ?: return
        // Drops paging state when the bounds have reached the cursor's expiry, matching the check
        // in olderPage.
        if (bounds == null || bounds.upperMs >= token.expiresAtMs) clearHistory()
    }
    fun deletion(id: String) = adapter.deletion(id)
    fun revoke() {
        // Bumped before revoking so that pending loads deliver null.
        pageEpoch += 1
        adapter.revoke()
        detachIncoming()
    }
    fun close() {
        try {
            detachIncoming()
        } finally {
            clearHistory()
            adapter.close()
        }
    }

    private companion object {
        const val HISTORY_LIMIT = 20
    }
}
