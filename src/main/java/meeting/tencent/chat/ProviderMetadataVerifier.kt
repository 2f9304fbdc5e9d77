/*
 * Turns a signed marker and exact text into metadata, or null.
 */
package meeting.tencent.chat

fun interface ProviderMetadataVerifier {
    fun verify(signedMarker: String, exactText: String): ProviderMetadata?
}
