package local.meeting.nativecheck

import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Seven days in milliseconds: 7 × 24 × 3,600 × 1,000 = 604,800,000.
 */
internal const val PRIVATE_CHAT_RETENTION_MS: Long = 604_800_000L

/**
 * 2^53 − 1, the largest integer a double holds exactly.
 */
internal const val CHAT_MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L

/**
 * The trailing * also matches the empty string, so empty text is rejected as blank.
 */
private val chatBlank = Regex("[\\u0009-\\u000d\\u0020\\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]*")

internal val readyKeys = setOf(
    "v", "scope", "outcome", "principalId", "peerId",
    "textHash", "operationId", "sentAtMs", "expiresAtMs", "serverTimeMs",
)

internal fun exactChatTextHash(text: String): String {
    require(LocalSessionProtocol.wellFormed(text))
    // Yields 64 lowercase hex characters, the form chatHash accepts.
    return MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}

/**
 * The encoded length counts each non-ASCII UTF-8 byte as three characters, so "é" costs 6 toward
 * the limit.
 */
internal fun validChatText(text: String): Boolean {
    // Text made only of whitespace counts as blank.
    return LocalSessionProtocol.wellFormed(text) &&
        !text.matches(chatBlank) &&
        !text.contains('\u0000') &&
        URLEncoder.encode(text, "UTF-8").length <= 3_419
}

internal fun chatId(value: String) = Regex("[A-Za-z0-9_-]{1,128}").matches(value)

internal fun chatHash(value: String) = Regex("[0-9a-f]{64}").matches(value)

internal fun chatUuid(value: String) = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    .matches(value)

internal fun chatInteger(value: String?): Long? {
    // A leading 1-9 rules out zero, signs and leading zeros, and 16 digits cannot overflow a Long
    // before the range check.
    val text = value?.takeIf { it.matches(Regex("[1-9][0-9]{0,15}")) } ?: return null
    return text.toLongOrNull()?.takeIf { it in 1..CHAT_MAX_SAFE_INTEGER }
}

// The expiry must be exactly one retention period after sending and stay within the safe integer range.
internal fun chatLifetime(sent: Long, expires: Long) =
    sent in 1..(CHAT_MAX_SAFE_INTEGER - PRIVATE_CHAT_RETENTION_MS) &&
        expires == sent + PRIVATE_CHAT_RETENTION_MS
