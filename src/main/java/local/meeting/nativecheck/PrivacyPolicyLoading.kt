/*
 * Reads a bundled JSON asset of at most 65536 bytes and builds a PrivacyPolicy from it only when
 * every check passes. The checks cover exact key sets, the CONFIGURED_LOCAL_TEXT status,
 * byte-limited text without control characters or broken surrogates, a strict calendar date and an
 * https URL. loadPrivacyPolicy buffers the asset and hands the decoded text to parsePrivacyPolicy,
 * which checks each field with isValidText and hasExactKeys. Any failed check or thrown exception
 * yields the no-argument PrivacyPolicy() instead of a partial result.
 */
package local.meeting.nativecheck

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.charset.StandardCharsets
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

private fun isValidText(
    value: Any?,
    maxBytes: Int,
): Boolean {
    // The limit counts UTF-8 bytes rather than chars, so "é" uses two bytes of maxBytes.
    if (value !is String || value.isBlank() ||
        value.toByteArray(StandardCharsets.UTF_8).size > maxBytes
    ) {
        return false
    }
    var index = 0
    while (index < value.length) {
        val ch = value[index]
        if (ch in '\u0000'..'\u0008' ||
            ch in '\u000B'..'\u000C' ||
            ch in '\u000E'..'\u001F' ||
            ch == '\u007F'
        ) {
            return false
        }
        if (ch.isHighSurrogate()) {
            // A high surrogate must be followed by a low surrogate; the pair is consumed together.
            index++
            if (index >= value.length || !value[index].isLowSurrogate()) {
                return false
            }
        } else if (ch.isLowSurrogate()) {
            return false
        }
        index++
    }
    return true
}

/**
 * Key order is ignored, but a missing or an extra key both fail.
 */
private fun hasExactKeys(
    obj: JSONObject,
    keys: Set<String>,
): Boolean {
    return obj.keys().asSequence().toSet() == keys
}

fun parsePrivacyPolicy(raw: String): PrivacyPolicy {
    try {
        // Oversized input is rejected before JSONObject ever parses it.
        if (raw.toByteArray(StandardCharsets.UTF_8).size > 65536) {
            return PrivacyPolicy()
        }
        val obj = JSONObject(raw)
        val root = setOf(
            "status",
            "productName",
            "operator",
            "contact",
            "sourceUrl",
            "version",
            "effectiveDate",
            "sections",
        )
        if (!hasExactKeys(obj, root) || obj.optString("status") != "CONFIGURED_LOCAL_TEXT") {
            return PrivacyPolicy()
        }
        // Each limit is in UTF-8 bytes, checked by isValidText.
        for ((field, maxBytes) in listOf(
            "productName" to 128,
            "operator" to 256,
            "contact" to 512,
            "version" to 128,
            "sourceUrl" to 2048,
        )) {
            if (!isValidText(obj.opt(field), maxBytes)) {
                return PrivacyPolicy()
            }
        }
        val effectiveDate = obj.optString("effectiveDate")
        // The regex alone would accept "2024-13-45". The strict parse below rejects such dates.
        if (!effectiveDate.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
            return PrivacyPolicy()
        }
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val pos = ParsePosition(0)
        val parsedDate = date.parse(effectiveDate, pos)
        // Non-lenient parsing rejects "2024-02-30". The pos.index check requires the whole string
        // to be consumed, and the format round trip must reproduce the input exactly.
        if (parsedDate == null || pos.index != effectiveDate.length || date.format(parsedDate) != effectiveDate) {
            return PrivacyPolicy()
        }
        val sourceUrl = obj.getString("sourceUrl")
        // Malformed text throws URISyntaxException and falls to the catch. The toASCIIString
        // comparison rejects URLs that would need re-encoding, such as ones containing non-ASCII
        // characters.
        val uri = URI(sourceUrl)
        if (uri.scheme != "https" || uri.host.isNullOrEmpty() ||
            uri.rawUserInfo != null || uri.rawFragment != null || uri.toASCIIString() != sourceUrl
        ) {
            return PrivacyPolicy()
        }
        val array = obj.getJSONArray("sections")
        val sectionIds = listOf(
            "data",
            "permissions",
            "sdk",
            "retention",
            "rights",
            "sharing",
            "minors",
            "changes",
        )
        // Exactly eight sections are required, and each must appear at the index of its id in
        // sectionIds.
        if (array.length() != sectionIds.size) {
            return PrivacyPolicy()
        }
        val sections = sectionIds.mapIndexed { index, id ->
            val item = array.getJSONObject(index)
            if (!hasExactKeys(item, setOf("id", "title", "body")) || item.optString("id") != id ||
                !isValidText(item.opt("title"), 128) || !isValidText(item.opt("body"), 4096)
            ) {
                // mapIndexed is inline, so this return exits parsePrivacyPolicy itself, not just
                // the lambda.
                return PrivacyPolicy()
            }
            PrivacySection(id, item.getString("title"), item.getString("body"))
        }
        return PrivacyPolicy(
            true,
            obj.getString("productName"),
            obj.getString("operator"),
            obj.getString("contact"),
            sourceUrl,
            obj.getString("version"),
            effectiveDate,
            sections,
        )
    } catch (e: Exception) {
        // JSON type errors, a missing sections array and URI errors all end here.
        return PrivacyPolicy()
    }
}

fun loadPrivacyPolicy(context: Context): PrivacyPolicy {
    return try {
        context.assets.open( "privacy-document.json").use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The check runs before the write, so the buffer never holds more than 65536
                // bytes.
                if (output.size() + count > 65536) return PrivacyPolicy()
                output.write(buffer, 0, count)
            }
            parsePrivacyPolicy(output.toString("UTF-8"))
        }
    } catch (e: Exception) {
        // A missing or unreadable asset lands here.
        PrivacyPolicy()
    }
}
