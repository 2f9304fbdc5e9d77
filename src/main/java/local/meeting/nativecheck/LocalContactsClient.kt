/*
 * Sends contact lookup, contact-list paging and contact-request operations over the session's
 * transport, and turns each reply into a result type. Replies are checked strictly: exact key
 * sets, version "1", scope "LOCAL_TEST", and echoed principal, account, recipient or operation
 * ids. Each public call checks isUsable before sending and again after the reply arrives, so a
 * cookie that expires mid-request gives Denied rather than data. Malformed replies, failed
 * exchanges and exceptions all become Unavailable, except where the session has stopped being
 * usable.
 */
package local.meeting.nativecheck

import java.net.CookieHandler
import java.net.URI

class LocalContactsClient(private val session: LocalRequestSession) {
    private val root: URI = session.transport.root
    val principalId: String get() = session.principalId
    /**
     * Construction fails with IllegalArgumentException unless the session's principal id passes
     * validId.
     */
    init { require(validId(session.principalId)) }

    // Only usable while the session cookie is live and no global cookie handler is installed.
    fun isUsable() = session.hasLiveCookie && CookieHandler.getDefault() == null
    /**
     * Two clients share a context only when both the principal and the transport root are equal.
     */
    fun sameContext(other: LocalContactsClient) = principalId == other.principalId && root == other.root

    fun lookup(account: String): ContactLookupResult {
        // The account is rejected before any request if it is empty, longer than 128 UTF-8 bytes,
        // or contains NUL; for example, 43 three-byte characters make 129 bytes and fail.
        if (!isUsable() || !LocalSessionProtocol.wellFormed(account) ||
            account.toByteArray(Charsets.UTF_8).size !in 1..128 || account.contains('\u0000')) {
            return ContactLookupResult.Unavailable
        }
        return try {
            // A null exchange result means no usable reply.
            val response = LocalSessionProtocol.exchange(
                session.transport,
                "/v1/contacts/lookup",
                LocalSessionProtocol.form(mapOf("account" to account)),
                session.requestHeaders()
            ) ?: return ContactLookupResult.Unavailable
            val fields = response.fields
            // Usability is checked again because the cookie may have expired during the exchange;
            // the reply must echo both principal and account, set no cookies and be marked
            // no-store.
            if (!isUsable() || response.status != 200 || response.setCookies.isNotEmpty() ||
                response.cacheControl != "no-store" ||
                fields["v"] != "1" ||
                fields["scope"] != "LOCAL_TEST" || fields["principalId"] != principalId ||
                fields["account"] != account) return ContactLookupResult.Unavailable
            // NOT_FOUND counts only with exactly these five keys; any extra key sends the reply on
            // to the FOUND checks, where it fails.
            if (fields.keys == setOf("v", "scope", "outcome", "principalId", "account") &&
                fields["outcome"] == "NOT_FOUND") return ContactLookupResult.NotFound
            val targetId = fields["targetId"] ?: return ContactLookupResult.Unavailable
            val relationship = fields["relationship"] ?: return ContactLookupResult.Unavailable
            // canRequest must be the string "true" exactly when relationship is NONE, so ACCEPTED
            // with "true" is rejected; the target may not be the caller.
            if (fields.keys != setOf(
                    "v", "scope", "outcome", "principalId", "account",
                    "targetId", "relationship", "canRequest"
                ) || fields["outcome"] != "FOUND" ||
                !validId(targetId) || targetId == principalId ||
                relationship !in setOf(
                    "NONE", "ACCEPTED", "OUTGOING_PENDING", "INCOMING_PENDING"
                ) || fields["canRequest"] != (relationship == "NONE").toString()
            ) return ContactLookupResult.Unavailable
            ContactLookupResult.Found(
                ContactLookup(
                    account = account,
                    targetId = targetId,
                    relationship = relationship,
                    canRequest = relationship == "NONE"
                )
            )
        } catch (_: Exception) {
            // Unlike load and operation, lookup never reports Denied; every failure here is
            // Unavailable.
            ContactLookupResult.Unavailable
        }
    }
    /**
     * after is a paging cursor that must pass validId; the first page is loaded with null.
     */
    fun load(after: String? = null): ContactsResult {
        if (!isUsable()) return ContactsResult.Denied
        if (after != null && !validId(after)) return ContactsResult.Unavailable
        return try {
            val response = LocalSessionProtocol.get(
                session.transport,
                "/v1/contacts",
                after?.let { "after=$it" },
                session.requestHeaders()
            )
            // The order matters: lost usability wins over any status, and only the exact denial
            // body turns a 403 into Denied.
            if (!isUsable()) ContactsResult.Denied
            else if (response == null) ContactsResult.Unavailable
            else if (denied(response)) ContactsResult.Denied
            else if (response.status != 200 || response.setCookies.isNotEmpty()) ContactsResult.Unavailable
            else parsePage(response.fields, after)?.let { if (!isUsable()) ContactsResult.Denied else ContactsResult.Page(it) }
                ?: ContactsResult.Unavailable
        } catch (_: Exception) {
            // An exception counts as Denied if the session has become unusable meanwhile.
            if (isUsable()) ContactsResult.Unavailable else ContactsResult.Denied
        }
    }
    /**
     * send goes through exchange and receipt through get, on the same path and query, and both
     * share the same checks and proof parsing.
     */
    fun send(recipientId: String, operationId: String) =
        operation(recipientId, operationId, false)
    fun receipt(recipientId: String, operationId: String) =
        operation(recipientId, operationId, true)

    private fun operation(
        recipient: String,
        operation: String,
        queryOnly: Boolean
    ): ContactSendResult {
        if (!isUsable()) return ContactSendResult.Denied
        if (!validId(recipient) || !validId(operation)) return ContactSendResult.Unavailable
        return try {
            // Both ids passed validId, so they hold only letters, digits, underscore and hyphen,
            // which are unreserved in URIs and need no escaping.
            val path = "/v1/contact-requests/operations/$operation"
            val response = if (queryOnly) LocalSessionProtocol.get(
                session.transport,
                path,
                "recipientId=$recipient",
                session.requestHeaders()
            ) else LocalSessionProtocol.exchange(
                session.transport,
                path,
                "recipientId=$recipient",
                session.requestHeaders()
            )
            if (!isUsable()) ContactSendResult.Denied
            else if (response == null) ContactSendResult.Unavailable
            else if (denied(response)) ContactSendResult.Denied
            else if (response.status != 200 || response.setCookies.isNotEmpty())
                ContactSendResult.Unavailable
            else parseProof(response.fields, recipient, operation)
                ?.let { if (!isUsable()) ContactSendResult.Denied else ContactSendResult.Proof(it) }
                ?: ContactSendResult.Unavailable
        } catch (_: Exception) {
            if (isUsable()) ContactSendResult.Unavailable else ContactSendResult.Denied
        }
    }

    /**
     * Any other 403 body is treated as Unavailable, not Denied.
     */
    private fun denied(response: LocalSessionResponse) = response.status == 403 &&
            response.fields == mapOf("v" to "1", "scope" to "LOCAL_TEST", "outcome" to "DENIED")

    private fun parseProof(
        fields: Map<String, String>,
        recipient: String,
        operation: String
    ): ContactSendProof? {
        if (fields.keys != setOf(
                "v", "scope", "outcome", "senderId", "recipientId", "operationId", "requestId"
            ) || fields["v"] != "1" || fields["scope"] != "LOCAL_TEST" ||
            fields["senderId"] != principalId ||
            fields["recipientId"] != recipient || fields["operationId"] != operation)
            return null
        // The outcome must equal an enum constant name exactly; an unknown name rejects the proof.
        val outcome = ContactSendOutcome.entries.firstOrNull {
            it.name == fields["outcome"]
        } ?: return null
        val requestId = fields["requestId"] ?: return null
        // Only a SENT outcome carries a request id; every other outcome must leave it empty.
        if (outcome == ContactSendOutcome.SENT) {
            if (!validId(requestId)) return null
        } else if (requestId.isNotEmpty()) return null
        return ContactSendProof(
            senderId = principalId,
            recipientId = recipient,
            operationId = operation,
            requestId = requestId.takeIf { it.isNotEmpty() },
            outcome = outcome
        )
    }

    private fun parsePage(fields: Map<String, String>, after: String?): ContactsPage? {
        if (fields["v"] != "1" || fields["scope"] != "LOCAL_TEST" ||
            fields["outcome"] != "CONTACT_LIST" ||
            fields["principalId"] != principalId) return null
        val raw = fields["count"] ?: return null
        // The regex takes one digit or "10", so count is 0 to 10; "010" and "11" fail.
        if (!Regex("(?:[0-9]|10)").matches(raw)) return null
        val count = raw.toInt()
        // The expected keys are the six fixed names plus contactId0 up to contactId(count-1); with
        // count 2 that is eight keys.
        val names = buildSet {
            add("v"); add("scope"); add("outcome"); add("principalId"); add("count")
            add("nextCursor")
            for (index in 0 until count) add("contactId$index")
        }
        if (fields.keys != names) return null
        // Contact ids must be strictly ascending and follow the requested cursor.
        var previous = after
        val ids = buildList {
            for (index in 0 until count) {
                val id = fields["contactId$index"] ?: return null
                // Ordering uses String comparison: after "b", the ids "c" then "d" pass, but "a"
                // or a repeat of "b" fails. The caller's own id is never listed.
                if (!validId(id) || id == principalId ||
                    (previous != null && id <= previous!!)) return null
                add(id); previous = id
            }
        }
        val next = fields["nextCursor"] ?: return null
        // A non-empty cursor is allowed only on a full page of 10 and must equal the last id; an
        // empty cursor marks the last page and becomes null.
        if (next.isNotEmpty() && (!validId(next) || count != 10 || next != ids.last()))
            return null
        return ContactsPage(principalId, ids, next.takeIf { it.isNotEmpty() })
    }

    /**
     * Allows 1 to 128 characters of ASCII letters, digits, underscore or hyphen.
     */
    private fun validId(value: String) = Regex("[A-Za-z0-9_-]{1,128}").matches(value)
}
