// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: the one in-memory state that every endpoint group reads and changes, always under its lock.
package local.meeting.service

import java.security.SecureRandom
import java.util.Base64
import java.util.TreeMap
import java.util.TreeSet

/** A six-digit account from accounts.txt; a password that must change allows only the change. */
class Account(val account: String, val principal: String, var password: String?, var mustChange: Boolean)

class Session(val principal: String, val passwordChangeOnly: Boolean)

/** A friend request; its id orders it, as the received list's cursor needs. */
class FriendRequest(val id: String, val sender: String, val recipient: String, var state: String = "PENDING")

/** An operation's first reply, kept so a repeat gets the same proof; a tombstone keeps a no-effect reply. */
class Operation(val owner: String, val subject: String, val reply: Reply)

class Report(val owner: String, val target: String, val category: String, val detail: String, val status: String)

class ServiceState(accountList: List<Account>) {
    val accounts: Map<String, Account> = accountList.associateBy { it.account }
    val principals: Map<String, Account> = accountList.associateBy { it.principal }
    /** Token -> session, and each principal's one live token. */
    val sessions = HashMap<String, Session>()
    private val live = HashMap<String, String>()
    private val contacts = HashMap<String, TreeSet<String>>()
    val requests = TreeMap<String, FriendRequest>()
    val operations = HashMap<String, Operation>()
    /** Blocker -> blocked principals, in the order they were blocked. */
    val blocks = HashMap<String, LinkedHashSet<String>>()
    /** Report operation id -> report, in the order received. */
    val reports = LinkedHashMap<String, Report>()
    val meetings = Meetings()
    private val random = SecureRandom()

    /** A new session for [principal]; the principal's previous token stops working. */
    fun signIn(principal: String, passwordChangeOnly: Boolean): String {
        live[principal]?.let(sessions::remove)
        val bytes = ByteArray(32).also(random::nextBytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        sessions[token] = Session(principal, passwordChangeOnly)
        live[principal] = token
        return token
    }

    fun signOut(token: String) {
        sessions.remove(token)?.let { live.remove(it.principal, token) }
    }

    /** The principal's six-digit account, or "" for an id no account has. */
    fun accountOf(principal: String): String = principals[principal]?.account ?: ""

    fun contactsOf(principal: String): TreeSet<String> = contacts.getOrPut(principal) { TreeSet() }

    /** True when either side has blocked the other. */
    fun blocked(a: String, b: String): Boolean = blocks[a]?.contains(b) == true || blocks[b]?.contains(a) == true

    fun newRequest(sender: String, recipient: String): FriendRequest =
        FriendRequest("r%08d".format(requests.size + 1), sender, recipient).also { requests[it.id] = it }

    /** The pending request between two principals, in either direction. */
    fun pendingBetween(a: String, b: String): FriendRequest? = requests.values.firstOrNull {
        it.state == "PENDING" && (it.sender == a && it.recipient == b || it.sender == b && it.recipient == a)
    }

    /**
     * Runs an operation once: a known [key] answers its stored reply (409 if another owner or
     * subject reuses it), an unknown one runs [first] and stores its reply. A reconcile passes a
     * no-effect [first], which tombstones the key so a late send can never apply.
     */
    fun operation(key: String, owner: String, subject: String, first: () -> Reply): Reply {
        operations[key]?.let { stored ->
            return if (stored.owner == owner && stored.subject == subject) stored.reply else refuse(409, "CONFLICT")
        }
        return first().also { operations[key] = Operation(owner, subject, it) }
    }

    companion object {
        /**
         * Reads accounts.txt: per line a six-digit account, a principal id, an optional password and
         * an optional "change" (the password must change at the first sign-in).
         */
        fun load(): ServiceState {
            val text = ServiceState::class.java.getResource("/accounts.txt")!!.readText()
            return ServiceState(text.lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith('#') }.map { line ->
                val parts = line.split(Regex("\\s+"))
                require(Regex("[0-9]{6}").matches(parts[0]) && ID.matches(parts[1]) && parts.size <= 4) { line }
                require(parts.size < 4 || parts[3] == "change") { line }
                Account(parts[0], parts[1], parts.getOrNull(2), parts.size == 4)
            })
        }
    }
}
