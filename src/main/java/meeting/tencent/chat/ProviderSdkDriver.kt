package meeting.tencent.chat

interface ProviderSdkDriver {
    fun createText(exactText: String, signedMarker: String): SdkTextHandle
    /** Sends a created text handle to the peer. */
    fun send(handle: SdkTextHandle, peerId: String, done: (SdkTextRecord?) -> Unit): String?
    fun findExact(id: String, done: (List<SdkTextRecord>?) -> Unit)
    /** Latest rows for the peer; by default reports none. */
    fun latest(peerId: String, done: (List<SdkTextRecord>?) -> Unit) =
        done(null)
    fun history(
        peerId: String,
        after: SdkTextHandle?,
        done: (List<SdkTextRecord>?) -> Unit,
    ) {
        // By default only the first page exists: any cursor reports null rows.
        if (after == null) latest(peerId, done) else done(null)
    }
    /** Listens for incoming messages; returns a function that stops listening. */
    fun observeIncoming(listener: (String) -> Unit): () -> Unit = {}
    /**
     * done reports whether the local copy was removed.
     */
    fun deleteLocal(handle: SdkTextHandle, done: (Boolean?) -> Unit)
}
