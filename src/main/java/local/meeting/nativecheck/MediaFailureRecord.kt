package local.meeting.nativecheck

/**
 * Media failure metadata whose detail has passed a masking pipeline.
 *
 * The retained detail is redacted and bounded before it is stored in this value.
 */
class MediaFailureRecord private constructor(
    val code: Int,
    val phase: String,
    val detail: String,
) {
    companion object {
        /** Redact, bound, and whitespace-normalize failure detail. */
        @JvmStatic
        fun create(
            code: Int,
            phase: String,
            message: String?,
        ): MediaFailureRecord {
            // A null message becomes empty detail. Key-value masking runs first so the key
            // survives, e.g. "token: abc" becomes "token=[REDACTED]". URL queries are masked
            // before the 24-character rule breaks the URL apart.
            val masked =
                (message ?: "")
                    .take(8192)
                    .replace(
                        Regex(
                            """(?i)["']?(usersig|private[_-]?mapkey|authorization|password|token|cookie|secret|phone)["']?\s*[=:]\s*""" +
                                """(?:(?:Bearer|Basic)\s+)?("[^"]*"|'[^']*'|[^\s,;]+)""",
                        ),
                        "$1=[REDACTED]",
                    ).replace(
                        Regex("""https?://[^\s?]+\?[^\s]+"""),
                        "[URL_QUERY_REDACTED]",
                    ).replace(
                        Regex("[A-Za-z0-9_+/=.-]{24,}"),
                        "[REDACTED]",
                    ).replace(
                        Regex("""\d{7,}"""),
                        "[REDACTED]",
                    ).replace(Regex("[\\r\\n\\t]"), " ")
                    .take(256)
            // Detail is at most 256 characters. Input past the first 8192 is never scanned or
            // kept.
            return MediaFailureRecord(code, phase, masked)
        }
    }
}
