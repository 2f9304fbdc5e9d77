package local.meeting.nativecheck

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 12-14 through MainActivity: meeting invitations, in-meeting text and guest meetings. The
 * app's user is 100001 (u_alice) or a guest; the other side goes through the app's own clients.
 */
@RunWith(RobolectricTestRunner::class)
class InvitationTextGuestJobsTest {
    // An invitation lasts 20 s here, so one can lapse within a test.
    private val service = LocalServiceRule(settings = mapOf("local.service.invitationMillis" to "20000"))
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    private fun signedIn(): AppDriver = AppDriver(compose).launch().apply {
        run("tap #consent_agree")
        signIn("100001")
    }

    /** The app's user quick-starts a meeting and is in its room; returns the meeting id. */
    private fun AppDriver.quickStart(): String {
        run("tap #shell_meetings_open")
        run("tap #meeting_quick_start")
        waitForText("会议中")
        return ViewModelProvider(activity())[MeetingViewModel::class.java].snapshot.meetingId
    }

    private fun invite(sender: LocalRequestSession, meetingId: String, recipient: String) = LocalMeetingInvitationsClient(sender).send(
        MeetingInvitationOperation(sender.principalId, UUID.randomUUID().toString(), "SEND", "", meetingId, sender.principalId, recipient, "周会"),
    )

    @Test
    fun invitationSentFromTheMeetingThenOneRejectedAndOneAcceptedIntoTheRoom() {
        contacts(service, "100001", "100002")
        val app = signedIn()
        val mine = app.quickStart()
        // Left and closed, the meeting the user made is still the one the contact rows invite into.
        app.run("back")
        app.waitForTag("meeting_home")
        app.run("back")
        app.run("tap #shell_tab_contacts")
        app.tapWhenEnabled("contacts_invite_u_bob")
        app.run("tap #shell_tab_messages")
        app.waitForText("邀请已发送。")
        app.run("tap #meeting_invitation_reset")
        val bob = service.signIn("100002")
        val sent = LocalMeetingInvitationsClient(bob).list()!!.rows.single()
        assertEquals(mine to "PENDING", sent.meetingId to sent.state)
        // bob invites back into his own meeting: refused once; one left to lapse is refused as
        // expired when accepted; the next is accepted into the room.
        val his = planMeeting(bob, waitingRoom = false)
        assertEquals("SENT", invite(bob, his, "u_alice")?.outcome)
        app.run("tap #meeting_invitation_refresh")
        app.tapWhenEnabled("meeting_invitation_reject_i00000002")
        app.waitForText("已拒绝邀请。")
        app.run("tap #meeting_invitation_reset")
        assertEquals("SENT", invite(bob, his, "u_alice")?.outcome)
        app.run("tap #meeting_invitation_refresh")
        app.waitForTag("meeting_invitation_accept_i00000003")
        app.pause(20_000)
        app.tapWhenEnabled("meeting_invitation_accept_i00000003")
        app.waitForText("邀请已过期。")
        app.run("tap #meeting_invitation_reset")
        assertEquals("SENT", invite(bob, his, "u_alice")?.outcome)
        app.run("tap #meeting_invitation_refresh")
        app.tapWhenEnabled("meeting_invitation_accept_i00000004")
        app.waitForText("会议中", 20_000)
        assertEquals(his, ViewModelProvider(app.activity())[MeetingViewModel::class.java].snapshot.meetingId)
    }

    @Test
    fun meetingTextIsSentAndAnotherMembersMessageIsRead() {
        val app = signedIn()
        val id = app.quickStart()
        // bob joins first: a visit holds the meeting's revision, and a newcomer changes it.
        val bob = service.signIn("100002")
        joinMeeting(bob, id)
        app.waitForText("成员 2")
        app.tapWhenEnabled("meeting_text_connect")
        app.waitFor { app.exists(hasTestTag("meeting_text_input") and isEnabled()) }
        // 513 UTF-8 bytes: over the joined visit's 512.
        app.run("type meeting_text_input " + "字".repeat(171))
        app.tapWhenEnabled("meeting_text_send")
        app.waitForText("每条不超过 512 个 UTF-8 字节")
        app.run("clear meeting_text_input")
        app.run("type meeting_text_input 大家好")
        app.tapWhenEnabled("meeting_text_send")
        app.waitForText("消息已发送。")
        app.run("tap #meeting_text_reset")
        // bob joins the text and writes; the room reads both on refresh.
        val text = LocalMeetingTextClient(bob)
        val visit = text.join(id, UUID.randomUUID().toString(), (meetingState(bob, id) as MeetingLifecycleResult.Current).state.revision)!!
        val operation = MeetingTextOperation(bob.principalId, id, visit.visitId, visit.revision, UUID.randomUUID().toString(), LocalMeetingTextClient.hash("收到"))
        assertEquals("SENT", text.send(operation, "收到", visit.maxTextBytes)?.outcome)
        app.waitFor(20_000) {
            app.run("tap #meeting_text_refresh")
            listOf("大家好", "收到").all { app.exists(hasText(it) and hasAnyAncestor(hasTestTag("chat_timeline"))) }
        }
    }

    @Test
    fun guestWaitsIsRefusedThenAdmittedReportsTheHostAndIsRemoved() {
        val alice = service.signIn("100001")
        val id = planMeeting(alice, waitingRoom = true)
        val host = GuestMeetingClient(alice)
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        app.run("tap #login_guest")
        // Eight digits never enable the join.
        app.run("type guest_meeting_number 12345678")
        assertTrue(app.exists(hasTestTag("guest_submit") and isNotEnabled()))
        app.run("clear guest_meeting_number")
        app.run("type guest_meeting_number $id")
        app.run("tap #guest_submit")
        app.waitForText("会议未开放访客加入")
        checkNotNull(host.setAccess(id, true))
        app.run("tap #guest_submit")
        app.waitForText("等待主持人批准")
        val first = host.settings(id)!!.guests.single().id
        checkNotNull(host.decide(id, first, false))
        app.waitForText("主持人未批准本次访客入会申请。")
        app.run("type guest_meeting_number $id")
        app.run("tap #guest_submit")
        app.waitForText("等待主持人批准")
        val second = host.settings(id)!!.guests.single { it.status == "WAITING" }.id
        checkNotNull(host.decide(id, second, true))
        app.waitForText("会议中", 20_000)
        app.run("tap #meeting_members")
        app.run("tap #meeting_member_report_${alice.principalId}")
        app.run("type room_report_detail 会中辱骂他人")
        app.run("tap #room_report_submit")
        app.run("tap #room_report_confirm")
        app.waitForText("举报已收到")
        app.run("tap #room_report_done")
        checkNotNull(host.decide(id, second, false))
        // Removed: the guest entry shows with the room's reason, and the roster no longer holds the guest.
        app.waitForText("已被移出", 20_000)
        assertTrue(app.exists(hasTestTag("guest_meeting_number")))
        assertFalse(activeGuests(alice, id).any())
        // Admitted again, the guest leaves the room on their own and is gone from the host's roster.
        app.run("type guest_meeting_number $id")
        app.run("tap #guest_submit")
        app.waitForText("等待主持人批准")
        checkNotNull(host.decide(id, host.settings(id)!!.guests.single { it.status == "WAITING" }.id, true))
        app.waitForText("会议中", 20_000)
        app.waitFor { activeGuests(alice, id).any() }
        app.run("tap #meeting_leave")
        app.waitForTag("guest_meeting_number", 20_000)
        app.waitFor { activeGuests(alice, id).none() }
    }

    private fun activeGuests(host: LocalRequestSession, id: String) =
        (meetingState(host, id) as MeetingLifecycleResult.Current).state.members.filter { isMeetingGuestId(it.principalId) && it.state == "ACTIVE" }
}
