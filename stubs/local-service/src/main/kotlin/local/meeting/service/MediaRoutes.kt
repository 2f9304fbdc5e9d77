// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: the media providers, as LiveKitMeetingClient and TwilioMeetingClient check them. Which
// provider the service offers is the setting local.service.mediaProvider (LIVEKIT, TWILIO or TRTC,
// read at start; default TRTC): the capability answers offer only that one, the other's lease
// answers 503 NOT_CONFIGURED, and with TRTC both are refused so the app joins through
// /v1/meetings/real-lookup.
//
// A lease (first or renewal: the request is the same) admits the caller as real-lookup does and
// binds it to the meeting's room under its mediaUserId, the id the lifecycle roster names: the
// LiveKit room is the meeting id with identity = mediaUserId; the Twilio room is one random RM sid
// per meeting, and the Twilio identity is the mediaUserId too, so the subscription roster gives
// each member that identity for both its microphone and its screen. Credentials run 60 s from the
// whole second of issue, the lease leaseMillis, renewal due after renewAfterMillis (Meetings.kt).
// Access tokens are HS256 JWTs signed with a key made at start, carrying the claims the SDK
// stand-ins read (LiveKit: sub, video.room, video.roomJoin, exp; Twilio: grants.identity,
// grants.video.room, exp). No media moves.
package local.meeting.service

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun mediaRoutes(state: ServiceState): List<Route> {
    val provider = System.getProperty("local.service.mediaProvider", "TRTC")
    val random = SecureRandom()
    val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "HmacSHA256")
    val roomSids = HashMap<String, String>()
    fun roomSid(meeting: Meeting) = roomSids.getOrPut(meeting.id) {
        "RM" + ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }

    /** header.payload.signature, each base64url without padding; the claims' values are ids and numbers, needing no escapes. */
    fun jwt(claims: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = listOf("""{"alg":"HS256","typ":"JWT"}""", claims).joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(key) }
        return body + "." + encoder.encodeToString(mac.doFinal(body.toByteArray()))
    }

    /** The admitted caller of the meeting [locator] names, marked joined; anything else is NO_ACCESS. */
    fun lease(call: Call, offered: String): Triple<String, Meeting, Member> {
        val me = call.principal()
        if (provider != offered) refuse(503, "NOT_CONFIGURED")
        val (locator, role) = call.form("locator", "role")
        if (role != "member") invalid()
        val meeting = state.meetings.byId[locator] ?: refuse(403, "NO_ACCESS")
        if (meeting.enter(me, state.meetings::token) != "ADMITTED") refuse(403, "NO_ACCESS")
        val member = meeting.members.getValue(me)
        if (!member.joined) meeting.update(controls = true) { member.joined = true }
        return Triple(locator, meeting, member)
    }

    /** The 23 fields both tickets share, less the provider's room fields, which [room] adds. */
    fun ticket(scope: String, name: String, locator: String, meeting: Meeting, member: Member, room: List<Pair<String, String>>, token: (Long) -> String): Reply {
        val now = System.currentTimeMillis()
        val issued = now / 1000 * 1000
        return Reply(
            200,
            listOf(
                "v" to "2", "scope" to scope, "outcome" to "ALLOWED", "provider" to name, "role" to "member",
                "locator" to locator, "principalId" to member.principal, "meetingId" to meeting.id,
                "mediaUserId" to member.mediaUserId, "identity" to member.mediaUserId, "title" to meeting.title,
                "authVersion" to if (member.guest) "guest_v1" else "session_v1", "sessionNonce" to member.sessionNonce,
                "mayUseMicrophone" to flag(member.mayUseMicrophone), "mayShareScreen" to "1",
                "revision" to "${member.rightsRevision}", "issuedAtMillis" to "$issued", "expiresAtMillis" to "${issued + 60_000}",
                "leaseExpiresAtMillis" to "${now + state.meetings.leaseMillis}",
                "renewAfterMillis" to "${now + state.meetings.renewAfterMillis}", "accessToken" to token(issued / 1000 + 60),
            ) + room,
        )
    }

    return listOf(
        get("/v2/meetings/livekit/capabilities") { capabilities("LIVEKIT_MEETING", "livekit", provider == "LIVEKIT") },
        get("/v2/meetings/media-capabilities") { capabilities("TWILIO_MEETING", "twilio", provider == "TWILIO") },
        post("/v2/meetings/livekit/lease") { call ->
            val (locator, meeting, member) = lease(call, "LIVEKIT")
            val room = listOf("roomName" to meeting.id, "serverUrl" to "wss://localhost:${call.exchange.localAddress.port}")
            ticket("LIVEKIT_MEETING", "LIVEKIT", locator, meeting, member, room) { exp ->
                jwt("""{"sub":"${member.mediaUserId}","exp":$exp,"video":{"room":"${meeting.id}","roomJoin":true}}""")
            }
        },
        post("/v2/meetings/twilio/lease") { call ->
            val (locator, meeting, member) = lease(call, "TWILIO")
            val sid = roomSid(meeting)
            ticket("TWILIO_MEETING", "TWILIO_VIDEO", locator, meeting, member, listOf("roomSid" to sid, "mediaRegion" to "sg1")) { exp ->
                jwt("""{"sub":"${member.mediaUserId}","exp":$exp,"grants":{"identity":"${member.mediaUserId}","video":{"room":"$sid"}}}""")
            }
        },
        // Who in the room may be heard and which screens may be watched: the roster's active members.
        post("/v2/meetings/twilio/subscriptions") { call ->
            val me = call.principal()
            val (id, sid, participant) = call.form("meetingId", "roomSid", "participantSid")
            val meeting = state.meetings.byId[id]?.takeIf { it.inRoom(me) != null && provider == "TWILIO" } ?: refuse(403, "NO_ACCESS")
            if (sid != roomSid(meeting) || !Regex("PA[0-9A-Fa-f]{32}").matches(participant)) invalid()
            val members = meeting.roster().filter { !it.removed }
            Reply(
                200,
                listOf(
                    "v" to "2", "scope" to "TWILIO_MEETING", "provider" to "TWILIO_VIDEO", "outcome" to "SUBSCRIPTIONS_APPLIED",
                    "principalId" to me, "meetingId" to id, "roomSid" to sid, "participantSid" to participant,
                    "revision" to "${meeting.revision}", "memberCount" to "${members.size}",
                ) + members.flatMapIndexed { i, m ->
                    indexed(
                        i, "principal" to m.principal, "mediaUser" to m.mediaUserId, "memberIdentity" to m.mediaUserId,
                        "screenIdentity" to m.mediaUserId, "mayUseMicrophone" to flag(m.mayUseMicrophone), "mayShareScreen" to "1",
                    )
                },
            )
        },
    )
}

/** 200 {v=2, scope, outcome=MEDIA_CAPABILITIES, <provider>=1|0}. */
private fun capabilities(scope: String, provider: String, offered: Boolean) =
    Reply(200, listOf("v" to "2", "scope" to scope, "outcome" to "MEDIA_CAPABILITIES", provider to flag(offered)))
