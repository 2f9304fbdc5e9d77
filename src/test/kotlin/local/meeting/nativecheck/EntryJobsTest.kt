/*
 * Runs the sign-in jobs through MainActivity, driven by AppDriver against a fresh local service
 * started by LocalServiceRule for each test. A start in the same process is modelled by close()
 * then launch() on one driver, and a service outage by stopping the rule's service and starting
 * another on the same ports. The password-change cases call AuthenticationViewModel directly and
 * poll its snapshot, because no screen offers a password.
 */
package local.meeting.nativecheck

import android.content.Context
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-4: consent, sign-in, restore, logout and withdrawal, password change, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EntryJobsTest {
    /**
     * The rule starts the service on free ports and points the deployment at its https origin;
     * after the test it closes any app still open before stopping the service.
     */
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    /**
     * Service outer, compose inner: the service and device are ready before the compose rule
     * starts, and torn down only after it ends.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    /**
     * Substring matching lets a label count when it is only part of a node's text.
     */
    private fun AppDriver.showsText(text: String) = exists(hasText(text, substring = true))

    private fun AppDriver.showsTag(tag: String) = exists(hasTestTag(tag))

    @Test
    fun consentAndDocumentsThenAWrongAccountIsRefusedAndARightOneSignsInAndOut() {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_privacy")
        assertTrue(app.showsTag("privacy_section_data"))
        app.run("back")
        app.run("tap #consent_terms")
        assertTrue(app.showsText("用户协议"))
        app.run("back")
        app.run("tap #consent_agree")
        // Agreeing is checked through the stored policy fingerprint, which must be non-empty once
        // consent is given.
        val consent = app.activity().getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
        assertTrue(consent.getString("policy-fingerprint", "").orEmpty().isNotEmpty())

        // An unknown account is typed without the signIn helper, because signIn waits for the
        // shell, which never appears on refusal.
        app.type("login_account", "999999")
        app.run("tap #login_submit")
        app.waitForText("无法登录，请核对账号或联系管理员。")
        // Cleared first because text input appends to the field, so the next account would follow
        // the old one.
        app.run("clear login_account")
        app.signIn("100001")
        app.run("tap #shell_tab_me")
        assertTrue(app.showsText("账号 100001"))
        // Consent given at this start can be withdrawn only from the next one.
        assertFalse(app.showsTag("me_withdraw_consent"))
        app.run("tap #me_third_party")
        assertTrue(app.showsTag("sdk_notices"))
        app.run("back")
        app.run("tap #me_logout")
        app.waitForTag("login_account")
    }

    @Test
    fun theSavedSignInIsRestoredAtTheNextStartUntilConsentIsWithdrawn() {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        app.signIn("100002")
        // Close waits until the chat SDK's process lease is free, so this launch behaves like a
        // new process restoring the saved sign-in.
        app.close()
        app.launch()
        app.waitForTag("shell_tab_me")
        app.run("tap #shell_tab_me")
        assertTrue(app.showsText("账号 100002"))
        app.run("tap #me_withdraw_consent")
        // Withdrawing consent finishes the activity at once.
        assertTrue(app.activity().isFinishing)
        app.close()
        // Withdrawal forgets the sign-in too: consent first, then the account screen.
        app.launch()
        app.run("tap #consent_agree")
        app.waitForTag("login_account")
    }

    @Test
    fun anotherAccountIsChosenWhenTheRestoreCannotReachTheService() {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        app.signIn("100001")
        app.close()
        // The ports are kept so the replacement service listens where the deployment origin still
        // points.
        val (http, https) = service.service.httpPort to service.service.httpsPort
        service.service.stop()
        app.launch()
        // With the service down, the restore cannot complete and the screen offers another
        // account.
        app.waitForTag("restore_another")
        // Restarted before the tap so the next sign-in reaches a running service.
        service.service = startLocalService(http, https)
        app.run("tap #restore_another")
        app.signIn("100003")
        app.run("tap #shell_tab_me")
        assertTrue(app.showsText("账号 100003"))
    }

    /** No screen offers a password: 100005 signs in through the app's view model, which asks for a change. */
    private fun askedToChangeThePassword(): Pair<AppDriver, AuthenticationViewModel> {
        val app = AppDriver(compose).launch()
        app.run("tap #consent_agree")
        val auth = ViewModelProvider(app.activity())[AuthenticationViewModel::class.java]
        auth.login("", "100005", "first-pass-5")
        // Polled because the phase changes only after the login reply arrives.
        app.waitFor { auth.snapshot.phase == AuthenticationPhase.PASSWORD_CHANGE }
        return app to auth
    }

    @Test
    fun aPasswordThatMustChangeIsChangedThenSignsIn() {
        val (app, auth) = askedToChangeThePassword()
        // A confirmation that differs is refused before anything is sent.
        auth.submit("first-pass-5", "second-pass-5", "other-pass-5")
        // The mismatched confirmation leaves the phase at PASSWORD_CHANGE, which the next line
        // checks.
        app.waitFor { auth.snapshot.error == AuthenticationError.DENIED }
        assertEquals(AuthenticationPhase.PASSWORD_CHANGE, auth.snapshot.phase)
        auth.submit("first-pass-5", "second-pass-5", "second-pass-5")
        app.waitForTag("shell_tab_me")
        app.run("tap #shell_tab_me")
        assertTrue(app.showsText("账号 100005"))
        app.run("tap #me_logout")
        auth.login("", "100005", "first-pass-5")
        // The old password is refused after the change, and the new one then signs in.
        app.waitForText("无法登录，请核对账号或联系管理员。")
        auth.login("", "100005", "second-pass-5")
        app.waitForTag("shell_tab_me")
    }

    @Test
    fun aChangeLeftInFlightIsFencedUntilItsReconcileSignsIn() {
        val (app, auth) = askedToChangeThePassword()
        auth.submit("first-pass-5", "second-pass-5", "second-pass-5")
        // Leave as soon as the change may have been sent (its owner is fenced and unconfirmed).
        val endpoint = ServiceEndpoint.trustedHttps(service.origin)
        val deadline = System.currentTimeMillis() + 10_000
        // Spins until the fence for this endpoint and account reports an unknown outcome, or fails
        // after 10 seconds.
        while (PasswordChangeFences.find(endpoint, "100005")?.hasUnknownOutcome != true) {
            check(System.currentTimeMillis() < deadline) { "the change was never sent" }
        }
        auth.backToLogin()
        // The looper runs so the return to login is applied before the next login.
        app.settle()
        // While fenced, a password login is not sent: it asks for the change to be reconciled.
        auth.login("", "100005", "first-pass-5")
        // Checked without waiting: while fenced, the login is answered locally and nothing is
        // sent.
        assertEquals(AuthenticationPhase.PASSWORD_UNKNOWN, auth.snapshot.phase)
        assertEquals(AuthenticationError.RECOVERY_REQUIRED, auth.snapshot.error)
        // Reconciling with the new password clears the fence and signs in.
        auth.reconcile("second-pass-5")
        app.waitForTag("shell_tab_me")
    }
}
