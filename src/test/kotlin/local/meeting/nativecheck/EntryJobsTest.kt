package local.meeting.nativecheck

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-4: consent, sign-in, restore, logout and withdrawal, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EntryJobsTest {
    private val service = LocalServiceRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(service).around(compose)

    @Test
    fun consentThenSignInThenRestoreAtTheNextStart() {
        val app = AppDriver(compose).launch()
        app.waitForTag("consent_agree")
        app.run("tap #consent_agree")
        app.signIn("100001")
        app.close()
        app.launch()
        app.waitForTag("shell_tab_me", 15_000)
        println(app.screen())
    }
}
