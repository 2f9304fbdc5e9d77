package local.meeting.nativecheck

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import java.io.File
import java.time.Duration
import local.meeting.service.LocalService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The local service as the tests and the start harness run it: its default ports, fresh state. */
internal fun startLocalService(): LocalService =
    LocalService.start(keystore = File(System.getProperty("local.service.keystore")))

/**
 * Drives MainActivity the way a user does, and plays the system's part that Robolectric leaves
 * out: it runs the services the app starts, answers the microphone permission request and the
 * screen-capture consent. Shared by the job tests and the start harness (StartHarness).
 *
 * Actions, one a line: `type <tag> <text>`, `clear <tag>`, `tap <text>`, `tap #<tag>`, `back`,
 * `grant`, `deny`, `wait <ms>`; `#` starts a comment.
 */
internal class AppDriver(private val rule: AndroidComposeTestRule<*, *>, private val activity: () -> Activity) {
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    fun run(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        val verb = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "")
        when (verb) {
            "type" -> type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "clear" -> node(hasTestTag(rest)).performTextClearance()
            "tap" -> tap(rest)
            "back" -> rule.runOnUiThread { (activity() as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "grant" -> answerMicrophone(true)
            "deny" -> answerMicrophone(false)
            "wait" -> pause(rest.toLong())
            else -> error("unknown action: $text")
        }
        settle()
    }

    fun type(tag: String, text: String) {
        node(hasTestTag(tag) and hasSetTextAction()).performTextInput(text)
    }

    fun tap(target: String) {
        val matcher = if (target.startsWith("#")) hasTestTag(target.drop(1)) else hasText(target)
        val target = node(matcher and hasClickAction())
        // Off-screen nodes get no click: bring the node into view first where it can scroll.
        runCatching { target.performScrollTo() }
        target.performClick()
    }

    /** The first node that matches, scrolled into a list first when it is not composed yet. */
    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
                runCatching { rule.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(matcher) }
            }
        }
        return rule.onAllNodes(matcher)[0]
    }

    fun exists(matcher: SemanticsMatcher): Boolean = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Waits in real time (workers talk to the local service) while the main looper keeps up. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; screen:\n${screen()}" }
            pause(50)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(timeoutMs) { exists(hasText(text, substring = true)) }

    fun waitForTag(tag: String, timeoutMs: Long = 10_000) = waitFor(timeoutMs) { exists(hasTestTag(tag)) }

    /** Real time passes and the main looper's clock moves with it, so delayed posts run too. */
    fun pause(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** Lets the UI settle, then plays the system's part for what the app asked of it. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
        rule.waitForIdle()
    }

    /** Every root's semantics tree: the page and any dialog over it. */
    fun screen(): String {
        rule.waitForIdle()
        return rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.joinToString("\n") { index ->
            rule.onAllNodes(isRoot())[index].printToString(maxDepth = Int.MAX_VALUE)
        }
    }

    private fun runStartedServices() {
        val application = shadowOf(activity().application)
        while (true) {
            val intent = application.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<out Service>
            val controller = services.getOrPut(name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = application.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    private fun answerMicrophone(granted: Boolean) {
        val current = activity()
        val request = checkNotNull(shadowOf(current).lastRequestedPermission) { "no permission request is pending" }
        val application = shadowOf(current.application)
        if (granted) application.grantPermissions(Manifest.permission.RECORD_AUDIO)
        else application.denyPermissions(Manifest.permission.RECORD_AUDIO)
        rule.runOnUiThread {
            current.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) {
                    if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                },
            )
        }
    }

    /** Answers the activity that the app started for a result, as the system would. */
    fun answerStartedActivity(result: Int, data: Intent = Intent()) {
        val current = activity()
        val started = checkNotNull(shadowOf(current).nextStartedActivityForResult) { "no activity was started for a result" }
        shadowOf(current).receiveResult(started.intent, result, data)
    }
}
