/*
 * Drives the planning screens through the launched activity against the local service: a
 * reservation with two invitees is refused for a blank title and for a past start, then submitted
 * for tomorrow with a waiting room. The host then admits one invitee, rejects the other, makes the
 * admitted one co-host and transfers hosting to them. A second reservation is cancelled from its
 * management page.
 */
package local.meeting.nativecheck

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11, planning, through MainActivity: the reservation form, management and the plans list. */
@RunWith(RobolectricTestRunner::class)
class PlanningJobsTest {
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    /**
     * The service rule is outermost, so it starts before the compose rule and closes after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    @Test
    fun reserveWithTwoInviteesThenAdmitRejectCohostTransferAndCancel() {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        app.signIn("100001")
        app.run("tap #shell_meetings_open")
        app.run("tap #meeting_reserve")
        app.run("type meeting_plan_peer0 100002")
        app.run("type meeting_plan_peer1 100003")
        // A blank title is refused by the form; a past start by the submit.
        app.waitForText("请填写会议主题。")
        compose.onNodeWithTag("meeting_plan_submit").assertIsNotEnabled()
        app.run("type meeting_plan_title 周会")
        app.run("pick meeting_plan_start 2020-01-01 10:00")
        app.run("tap #meeting_plan_submit")
        app.waitForText("请填写有效主题、联系人和未来的开始/结束时间。")
        // 86_400_000 ms is 24 hours, so the start is this clock time tomorrow, in the same pattern
        // the past date used; Locale.ROOT keeps the digits plain whatever the default locale.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(System.currentTimeMillis() + 86_400_000))
        app.run("pick meeting_plan_start $tomorrow")
        app.run("tap #meeting_plan_waiting")
        app.run("tap #meeting_plan_submit")
        app.waitForTag("meeting_plan_created_id")
        // Both invitees wait: the host admits one and rejects the other, then makes a co-host.
        app.tapWhenEnabled("meeting_plan_manage")
        app.tapWhenEnabled("meeting_admit_u_bob")
        app.tapWhenEnabled("meeting_reject_u_carol")
        app.waitForText("未获准入")
        app.tapWhenEnabled("meeting_cohost_u_bob")
        app.waitForText("撤销联席主持人")
        // Read before the transfer, while this user's management page is open; checkNotNull fails
        // the test if no management page is loaded.
        val id = checkNotNull(ViewModelProvider(app.activity())[MeetingViewModel::class.java].planningSnapshot.management).meetingId
        // Checked from the invitee's own session, not the app's, so it shows the service lists the
        // meeting among that user's plans.
        assertTrue(MeetingPlanningClient(service.signIn("100002")).plans("")!!.rows.any { it.meetingId == id })
        app.tapWhenEnabled("meeting_transfer_u_bob")
        app.waitForText("预约中 · 成员")
        app.run("back")
        app.run("tap #meeting_plans")
        app.waitForTag("meeting_plan_inspect_$id")
        // A second reservation is cancelled from its management page.
        app.run("back")
        app.run("tap #meeting_reserve")
        app.run("type meeting_plan_title 复盘")
        app.run("tap #meeting_plan_submit")
        app.tapWhenEnabled("meeting_plan_manage")
        app.tapWhenEnabled("meeting_plan_cancel")
        // Cancelling takes a second, confirming tap before the state shows.
        app.tapWhenEnabled("meeting_plan_cancel_confirm")
        app.waitForText("已取消")
    }
}
