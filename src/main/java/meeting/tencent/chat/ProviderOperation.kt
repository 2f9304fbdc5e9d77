/*
 * Holds one send's fixed identity plus the mutable SDK state the adapter updates under its own
 * lock.
 */
package meeting.tencent.chat

/** One provider send operation and its SDK state. */
class ProviderOperation(
    val authority: ProviderAuthority,
    val signedMarker: String,
    val metadata: ProviderMetadata,
    payload: String,
) {
    internal var payload: String? = payload
    @Volatile var status: ProviderSendStatus = ProviderSendStatus.UNKNOWN
        internal set
    @Volatile var sdkId: String? = null
        internal set
    internal var handle: SdkTextHandle? = null
    /**
     * issuing and the two fields below park a result that arrives while send is still running.
     */
    internal var issuing: Boolean = false
    internal var synchronousObserved: Boolean = false
    internal var synchronousResult: SdkTextRecord? = null
}
