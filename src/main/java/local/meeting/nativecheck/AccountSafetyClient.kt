/*
 * Talks to the local test safety endpoints through a LocalRequestSession: it reads block and
 * report state, switches blocks on or off, and submits reports. Every call first goes through
 * exchange, which needs a live cookie both before and after the request and turns any exception
 * into null. The reply then goes through verified, which accepts only a 200 with no Set-Cookie,
 * no-store caching, and envelope fields that match the version, the scope, this principal and the
 * expected outcome. Each method then compares the exact set of response keys, so any missing or
 * extra field makes it fail.
 */
package local.meeting.nativecheck

class AccountSafetyClient(private val session: LocalRequestSession) {
    /**
     * matches() needs the whole string to fit, so ids are 1 to 128 letters, digits, underscores or
     * hyphens.
     */
    private val idPattern = Regex("[A-Za-z0-9_-]{1,128}")
    private val accountPattern = Regex("[0-9]{6}")
    /**
     * These are the envelope keys in every verified reply; each method adds its own keys and
     * compares the full set.
     */
    private val envelope = setOf("v", "scope", "outcome", "principalId")

    /**
     * Returns null on any fault rather than partial data; with blockCount 2 the reply must hold
     * target0, account0, target1 and account1.
     */
    fun state(): SafetyState? {
        val response = exchange("/v1/safety/state") ?: return null
        val fields = verified(response, "SAFETY_STATE") ?: return null
        val blockCount = count(fields["blockCount"], 100) ?: return null
        val reportCount = count(fields["reportCount"], 20) ?: return null
        // Collects every key that is read, so the final equality check rejects fields the loops
        // never consumed.
        val keys = (envelope + setOf("blockCount", "reportCount")).toMutableSet()
        val blocks = ArrayList<SafetyBlock>(blockCount)
        val receipts = ArrayList<SafetyReceipt>(reportCount)
        val targets = mutableSetOf<String>()
        val operations = mutableSetOf<String>()
        for (index in 0 until blockCount) {
            keys += setOf("target$index", "account$index")
            val target = fields["target$index"]?.takeIf(idPattern::matches) ?: return null
            val account = fields["account$index"] ?: return null
            // A repeated target or a block on the session's own principal rejects the whole reply.
            if (!targets.add(target) || target == session.principalId) return null
            // An empty account is allowed; a non-empty one must be exactly six digits.
            if (account.isNotEmpty() && !accountPattern.matches(account)) return null
            blocks += SafetyBlock(target, account)
        }
        for (index in 0 until reportCount) {
            keys += setOf("reportId$index", "category$index", "status$index")
            val operationId = fields["reportId$index"]?.takeIf(idPattern::matches) ?: return null
            val category = SafetyCategory.entries.firstOrNull { it.name == fields["category$index"] }
                ?: return null
            val status = receiptStatus(fields["status$index"]) ?: return null
            // Report ids must be unique across the reply.
            if (!operations.add(operationId)) return null
            receipts += SafetyReceipt(operationId, category, status)
        }
        val state = SafetyState(blocks, receipts)
        // The response must carry exactly the expected keys, nothing more.
        return state.takeIf { fields.keys == keys }
    }

    /**
     * Rejects self or malformed ids before any request, and succeeds only if the server echoes the
     * same target and the same "1"/"0" value.
     */
    fun setBlocked(targetId: String, active: Boolean): Boolean {
        if (targetId == session.principalId || !idPattern.matches(targetId)) return false
        val value = if (active) "1" else "0"
        val response = exchange("/v1/safety/block", mapOf("targetId" to targetId, "active" to value))
            ?: return false
        val fields = verified(response, "BLOCK_UPDATED") ?: return false
        return fields.keys == envelope + setOf("targetId", "active") &&
            fields["targetId"] == targetId &&
            fields["active"] == value
    }

    fun submit(
        operationId: String,
        targetId: String,
        category: SafetyCategory,
        detail: String
    ): SafetySubmissionResult {
        // Only account deletion requests may target the own principal.
        val targetMatchesCategory = (targetId == session.principalId) ==
            (category == SafetyCategory.ACCOUNT_DELETION)
        // For example, the own principal with a non-deletion category gives true == false, so the
        // request is Rejected locally.
        if (!idPattern.matches(operationId) || !idPattern.matches(targetId) ||
            !validSafetyDetail(detail) || !targetMatchesCategory
        ) return SafetySubmissionResult.Rejected
        val response = exchange("/v1/safety/report", mapOf(
            "operationId" to operationId,
            "targetId" to targetId,
            "category" to category.name,
            "detail" to detail
        )) ?: return SafetySubmissionResult.Unconfirmed
        val fields = verified(response, "REPORT_RECEIVED")
        if (fields != null && fields.keys == envelope + setOf("operationId", "status") &&
            fields["operationId"] == operationId
        ) {
            // An unknown status in an otherwise confirmed reply gives Unconfirmed, not Rejected.
            val status = receiptStatus(fields["status"])
                ?: return SafetySubmissionResult.Unconfirmed
            return SafetySubmissionResult.Received(
                SafetyReceipt(operationId, category, status)
            )
        }
        // Error replies carry no principalId, so they are matched against this exact three-field
        // map; anything else stays Unconfirmed.
        val outcome = when (response.status) {
            400 -> "INVALID"
            429 -> "RATE_LIMITED"
            else -> null
        }
        if (outcome != null && response.fields == mapOf(
                "v" to "1",
                "scope" to "LOCAL_TEST",
                "outcome" to outcome
            )
        ) return SafetySubmissionResult.Rejected
        return SafetySubmissionResult.Unconfirmed
    }

    private fun exchange(
        path: String,
        parameters: Map<String, String>? = null
    ): LocalSessionResponse? {
        // The cookie is checked again after the call, so a reply that arrives after the cookie has
        // lapsed is thrown away.
        return try {
            // check throws IllegalStateException when there is no live cookie; the catch below
            // turns it into null.
            check(session.hasLiveCookie)
            val headers = session.requestHeaders()
            (if (parameters == null) {
                LocalSessionProtocol.get(session.transport, path, null, headers)
            } else {
                LocalSessionProtocol.exchange(
                    session.transport,
                    path,
                    LocalSessionProtocol.form(parameters),
                    headers
                )
            })?.takeIf { session.hasLiveCookie }
        } catch (_: Exception) {
            null
        }
    }

    private fun verified(
        response: LocalSessionResponse,
        outcome: String
    ): Map<String, String>? {
        val fields = response.fields
        return fields.takeIf {
            response.status == 200 &&
                response.setCookies.isEmpty() &&
                response.cacheControl == "no-store" &&
                it["v"] == "1" &&
                it["scope"] == "LOCAL_TEST" &&
                it["principalId"] == session.principalId &&
                it["outcome"] == outcome
        }
    }

    /**
     * Only canonical decimals pass: "05" parses to 5, but "5" != "05", so it is rejected, as are
     * "+5" and values above maximum.
     */
    private fun count(value: String?, maximum: Int): Int? {
        val result = value?.toIntOrNull() ?: return null
        return result.takeIf { it in 0..maximum && result.toString() == value }
    }

    private fun receiptStatus(value: String?): SafetyReceiptStatus? =
        SafetyReceiptStatus.entries.firstOrNull { it.name == value }
}

/**
 * The size limit is counted in UTF-8 bytes, so multi-byte characters use up more of the 6,000.
 */
fun validSafetyDetail(value: String): Boolean =
    value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 6_000 &&
        !value.contains('\u0000') && LocalSessionProtocol.wellFormed(value)
