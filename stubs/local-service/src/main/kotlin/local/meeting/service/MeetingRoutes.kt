// Stand-in for the app's backend service (the form-encoded "LOCAL_TEST" service), for local runs and
// tests: joining a meeting and staying in it (the TRTC real-lookup with its renewable lease, lease
// renewal, the lifecycle state with its media roster, ending and removing), as RealMeetingClient and
// MeetingLifecycleClient check them, on the model in Meetings.kt. No media moves: userSig and
// privateMapKey are random tokens for the TRTC stand-in. Callers sign in with the session cookie;
// real-lookup, lease-renew and state also take an ADMITTED guest's bearer (meetingCaller, GuestRoutes.kt).
package local.meeting.service

private fun noAccess(): Nothing = refuse(403, "NO_ACCESS")

fun meetingRoutes(state: ServiceState): List<Route> = listOf(
    // Every lookup, a recovery too, issues a fresh lease: a new leaseId at version 1.
    post("/v1/meetings/real-lookup") { call ->
        val (locator) = call.form("locator")
        val me = meetingCaller(state, call, locator)
        val meeting = state.meetings.byId[locator] ?: noAccess()
        if (meeting.enter(me, state.meetings::token) != "ADMITTED") noAccess()
        val member = meeting.members.getValue(me)
        if (!member.joined) meeting.update(controls = true) { member.joined = true }
        member.lease = Lease(state.meetings.token(), 1, 0)
        grant(state.meetings, meeting, member, locator)
    },
    // Only the current version of the caller's current, unexpired lease renews, with every field as issued.
    post("/v1/meetings/lease-renew") { call ->
        val (locator, leaseId, version, id, sdkAppId) = call.form("locator", "leaseId", "leaseVersion", "meetingId", "sdkAppId", "roomId", "mediaUserId")
        val me = meetingCaller(state, call, id)
        val meeting = state.meetings.byId[id] ?: denied()
        val member = meeting.inRoom(me) ?: denied()
        val lease = member.lease?.takeIf { it.id == leaseId && "${it.version}" == version && System.currentTimeMillis() < it.expiresAt }
        if (lease == null || locator != id || sdkAppId != "${state.meetings.sdkAppId}" || call.body["roomId"] != id ||
            call.body["mediaUserId"] != member.mediaUserId
        ) {
            denied()
        }
        lease.version++
        grant(state.meetings, meeting, member, locator)
    },
    get("/v1/meetings/state") { call ->
        val (id) = call.queryOf("meetingId")
        val me = meetingCaller(state, call, id)
        val meeting = state.meetings.byId[id] ?: noAccess()
        val status = meeting.status()
        val roster = meeting.roster()
        if (status == "SCHEDULED" || status == "CANCELLED" || roster.none { it.principal == me && !it.removed }) noAccess()
        val open = meeting.endTime == 0L
        ok(
            listOf(
                "outcome" to "MEETING_STATE", "principalId" to me, "meetingId" to id, "title" to meeting.title,
                "phase" to when {
                    status == "ACTIVE" -> "ACTIVE"
                    meeting.ended -> "ENDED"
                    else -> "EXPIRED"
                },
                "role" to if (meeting.host.principal == me) "HOST" else "MEMBER", "mediaConfigured" to "1",
                "revision" to "${meeting.revision}", "memberCount" to "${roster.size}", "expiresAtMillis" to "${meeting.endTime}",
                "mediaBinding" to "TRTC_ROSTER_V1", "mediaSdkAppId" to "${state.meetings.sdkAppId}", "mediaRoomId" to id,
            ) + (if (open) listOf("businessExpiry" to "NONE") else emptyList()) +
                roster.flatMapIndexed { i, m ->
                    indexed(
                        i, "principal" to m.principal, "role" to if (m.role == "HOST") "HOST" else "MEMBER",
                        "state" to if (m.removed) "REMOVED" else "ACTIVE", "microphone" to flag(m.mayUseMicrophone),
                        "sharing" to flag(!m.removed), "mediaUser" to if (m.removed) "" else m.mediaUserId,
                    )
                },
        )
    },
    post("/v1/meetings/end") { call ->
        val me = call.principal()
        val (id) = call.form("meetingId")
        val meeting = hosted(state, id, me)
        meeting.update(management = true) { meeting.end() }
        ok("outcome" to "ENDED", "principalId" to me, "meetingId" to id)
    },
    // The removed member leaves the roster's ACTIVE members and cannot come back (REJECTED).
    post("/v1/meetings/members/remove") { call ->
        val me = call.principal()
        val (id, target) = call.form("meetingId", "principalId")
        val meeting = hosted(state, id, me)
        val member = meeting.members[target]?.takeIf { it.joined && !it.removed && it.role != "HOST" } ?: denied()
        meeting.update(management = true, controls = true) {
            member.removed = true
            member.role = "MEMBER"
            member.admission = "REJECTED"
            member.handRaised = false
            member.lease = null
        }
        ok("outcome" to "REMOVED", "principalId" to me, "meetingId" to id, "memberId" to target)
    },
)

/** The ACTIVE meeting [id] that [me] hosts; anything else is DENIED. */
private fun hosted(state: ServiceState, id: String, me: String): Meeting =
    state.meetings.byId[id]?.takeIf { it.host.principal == me && it.status() == "ACTIVE" } ?: denied()

/**
 * The renewal form of a grant for [member]'s lease (always, so https clients accept it): credentials
 * for 60 s from the whole second of issue; the lease runs leaseMillis and should renew after
 * renewAfterMillis; the revision is that of the member's last microphone-right change.
 */
private fun grant(meetings: Meetings, meeting: Meeting, member: Member, locator: String): Reply {
    val now = System.currentTimeMillis()
    val issued = now / 1000 * 1000
    val lease = member.lease!!
    lease.expiresAt = now + meetings.leaseMillis
    return ok(
        listOf(
            "outcome" to "ALLOWED", "mode" to "REAL_TRTC", "principalId" to member.principal, "locator" to locator,
            "meetingId" to meeting.id, "title" to meeting.title, "sdkAppId" to "${meetings.sdkAppId}", "roomId" to meeting.id,
            "mediaUserId" to member.mediaUserId, "userSig" to meetings.token(), "privateMapKey" to meetings.token(),
            "issuedAtMillis" to "$issued", "expiresAtMillis" to "${issued + 60_000}",
            "mayUseMicrophone" to flag(member.mayUseMicrophone), "mayShareScreen" to "1", "lifecycleVersion" to "1",
            "renewalVersion" to "1", "revision" to "${member.rightsRevision}", "leaseId" to lease.id,
            "leaseVersion" to "${lease.version}", "leaseExpiresAtMillis" to "${lease.expiresAt}",
            "renewAfterMillis" to "${now + meetings.renewAfterMillis}",
            "authVersion" to if (member.guest) "guest_v1" else "session_v1", "sessionNonce" to member.sessionNonce,
        ),
        scope = "RENEWABLE_TRTC",
    )
}
