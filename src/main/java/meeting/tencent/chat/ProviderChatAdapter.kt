package meeting.tencent.chat

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

/**
 * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
const val PROVIDER_RETENTION_MS: Long = 7L * 24L * 60L * 60L * 1000L

/** Largest integer a double holds exactly (2^53 - 1). */
private const val safeInteger: Long = 9007199254740991L

internal fun String.validText(): Boolean = try {
    val strict = Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
    // The strict encoder throws on unpaired surrogates, so such text is rejected instead of
    // silently replaced.
    strict.encode(CharBuffer.wrap(this))
    isNotBlank() && '\u0000' !in this
} catch (e: Exception) {
    false
}

fun providerTextHash(text: String): String {
    require(text.validText())
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
