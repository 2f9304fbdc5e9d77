// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: the meeting model that every meeting endpoint group shares (planning, lifecycle and leases
// here; invitations, in-meeting text, guests and media leases build on it).
//
// A meeting: a nine-digit id (also its locator and its TRTC room id), a title, startTime/endTime
// (both 0: an immediate meeting, ACTIVE at once and without business expiry; else SCHEDULED before
// startTime, ACTIVE until endTime, then ENDED, which the lifecycle calls EXPIRED), a waiting-room
// flag, a lock, and the cancelled (CANCEL of a SCHEDULED meeting) and ended (end, or CANCEL of an
// ACTIVE one) flags. Its members, at most 128 and never dropped, each hold:
// - role HOST (exactly one) / COHOST / MEMBER and admission WAITING / REJECTED / ADMITTED; removed
//   (a removed member is REJECTED and shows as REMOVED);
// - planned (the creator and the planned peers: the meeting is in their plans list), guest;
// - joined: took a lease (real-lookup). The roster of /state and /controls is the host plus the
//   joined members, in joining order;
// - mediaUserId, unique in the meeting (a guest's is its principal): what the roster's mediaUser{i}
//   names and what TRTC, LiveKit and Twilio leases must hand out as the member's media identity;
// - microphoneAllowed (the standing permission: DENY/ALLOW_MICROPHONE) and muted (MUTE_ALL, which
//   only ALLOW_MICROPHONE lifts); the right in force, allowed and not muted, is what controls'
//   mayUseMicrophone, the roster's microphone{i} and leases carry. No endpoint carries the client's
//   own microphone on/off (the app only narrows its use to this right), so the roster shows the right;
// - handRaised, sessionNonce, and the current lease (leaseId, leaseVersion, expiry).
// Admission (enter): host and cohosts are ADMITTED; a newcomer to an ACTIVE, unlocked meeting is
// recorded ADMITTED, or WAITING with a waiting room, until the host decides; a locked or full meeting
// refuses newcomers (REJECTED). An invitation's acceptance admits through admit(); in-meeting text
// takes inRoom() members; a guest joins as add(guest = true) (mediaUserId and sessionNonce = its
// principal) and gets leases with authVersion guest_v1.
// Revisions: every change raises the meeting's revision (the lifecycle's); management and controls
// answer the revision of their own last change, so a control change does not make the management a
// client holds stale; a lease carries the revision of the member's last microphone-right change, so
// it changes mayUseMicrophone only with a higher revision and never exceeds the roster's.
package local.meeting.service

import java.security.SecureRandom
import java.util.Base64
import java.util.TreeMap

fun flag(value: Boolean) = if (value) "1" else "0"

class Lease(val id: String, var version: Long, var expiresAt: Long)

class Member(
    val principal: String,
    var role: String,
    var admission: String,
    val planned: Boolean,
    val mediaUserId: String,
    val sessionNonce: String,
    val guest: Boolean,
) {
    var removed = false
    var joined = false
    var microphoneAllowed = true
    var muted = false
    var handRaised = false
    var rightsRevision = 1L
    var lease: Lease? = null
    val mayUseMicrophone: Boolean get() = microphoneAllowed && !muted && !removed
}

class Meeting(val id: String, val title: String, val startTime: Long, val endTime: Long, val waitingRoom: Boolean) {
    val members = LinkedHashMap<String, Member>()
    var locked = false
    var cancelled = false
    var ended = false
    var revision = 1L
    var managementRevision = 1L
    var controlsRevision = 1L
    /** Whether guests may join by number (GuestRoutes.kt). */
    var guestsEnabled = false

    val host: Member get() = members.values.single { it.role == "HOST" }

    fun status(now: Long = System.currentTimeMillis()): String = when {
        cancelled -> "CANCELLED"
        ended -> "ENDED"
        startTime == 0L -> "ACTIVE"
        now < startTime -> "SCHEDULED"
        now < endTime -> "ACTIVE"
        else -> "ENDED"
    }

    fun roster(): List<Member> = members.values.filter { it.role == "HOST" || it.joined }

    /** An ACTIVE member of an ACTIVE meeting: who may hold media and in-meeting text. */
    fun inRoom(principal: String): Member? =
        members[principal]?.takeIf { it.admission == "ADMITTED" && !it.removed && status() == "ACTIVE" }

    fun add(principal: String, role: String, admission: String, planned: Boolean, nonce: String, guest: Boolean = false): Member =
        Member(principal, role, admission, planned, if (guest) principal else "${id}_${members.size + 1}", if (guest) principal else nonce, guest)
            .also { members[principal] = it }

    /** The admission call's answer for [principal], recording a newcomer (see the top comment). */
    fun enter(principal: String, nonce: () -> String): String {
        val member = members[principal]
        return when (status()) {
            "CANCELLED", "ENDED" -> "ENDED"
            else -> when {
                member != null && member.admission == "REJECTED" -> "REJECTED"
                status() == "SCHEDULED" -> "NOT_STARTED"
                member != null -> member.admission
                locked || members.size >= 128 -> "REJECTED"
                else -> update(management = true) {
                    add(principal, "MEMBER", if (waitingRoom) "WAITING" else "ADMITTED", false, nonce()).admission
                }
            }
        }
    }

    /** Ends an active meeting: every lease stops renewing. */
    fun end() {
        ended = true
        members.values.forEach { it.lease = null }
    }

    /** Admits a waiting or new member: a host's decision or an accepted invitation. */
    fun admit(principal: String, nonce: () -> String) = update(management = true) {
        members[principal]?.let { if (!it.removed) it.admission = "ADMITTED" }
            ?: add(principal, "MEMBER", "ADMITTED", false, nonce())
    }

    /** Runs one change: raises the revision, marks what it touched and whose microphone right moved. */
    fun <T> update(management: Boolean = false, controls: Boolean = false, change: () -> T): T {
        val rights = members.values.associateWith { it.mayUseMicrophone }
        val result = change()
        revision++
        if (management) managementRevision = revision
        if (controls) controlsRevision = revision
        members.values.filter { rights[it] != it.mayUseMicrophone }.forEach { it.rightsRevision = revision }
        return result
    }
}

/**
 * Every meeting by id, and the service's meeting settings (system properties, read at start):
 * local.service.leaseMillis (25000) and local.service.renewAfterMillis (12000), a lease's length and
 * when the client should renew it, counted from issue (the client takes leases of at most 30 s);
 * local.service.sdkAppId (1400000001, the sdkAppId the shipped deployment asset names).
 */
class Meetings {
    val byId = TreeMap<String, Meeting>()
    val leaseMillis: Long = java.lang.Long.getLong("local.service.leaseMillis", 25_000L)
    val renewAfterMillis: Long = java.lang.Long.getLong("local.service.renewAfterMillis", 12_000L)
    val sdkAppId: Int = Integer.getInteger("local.service.sdkAppId", 1_400_000_001)
    /** A guest's bearer token -> the guest and its meeting (GuestRoutes.kt). */
    val guestTickets = HashMap<String, GuestTicket>()
    private val random = SecureRandom()

    /** A random id of [ID]'s alphabet, also the form of userSig and privateMapKey. */
    fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    fun create(host: String, title: String, peers: List<String>, start: Long, end: Long, waitingRoom: Boolean): Meeting {
        var id: String
        do id = (100_000_000 + random.nextInt(900_000_000)).toString() while (id in byId)
        val meeting = Meeting(id, title, start, end, waitingRoom)
        meeting.add(host, "HOST", "ADMITTED", true, token())
        peers.forEach { meeting.add(it, "MEMBER", if (waitingRoom) "WAITING" else "ADMITTED", true, token()) }
        byId[id] = meeting
        return meeting
    }

    /** The meeting [id] with the caller's member record; anything else is DENIED. */
    fun of(id: String, principal: String): Pair<Meeting, Member> =
        byId[id]?.let { meeting -> meeting.members[principal]?.let { meeting to it } } ?: denied()
}
