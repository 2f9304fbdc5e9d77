package local.meeting.nativecheck

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Service
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.tencent.imsdk.v2.ImService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.rules.ExternalResource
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
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/** The local service with fresh state: on its default ports (the start harness) or free ones (tests). */
internal fun startLocalService(
    httpPort: Int = LocalService.HTTP_PORT,
    httpsPort: Int = LocalService.HTTPS_PORT,
): LocalService = LocalService.start(httpPort, httpsPort, File(System.getProperty("local.service.keystore")))

/**
 * What a device gives the app and Robolectric does not: the IM SDK's log directory must be reachable
 * as /sdcard/Android/data/<package>/files, which is the external files directory on a device. The
 * external storage is /sdcard itself (Robolectric names the app's directory Android/data/<package>,
 * so `files` links back to it): the same for every run on this machine, so runs side by side
 * don't take the path from each other. A phone's built-in speaker and earpiece are the
 * communication devices the speaker route picks from.
 */
internal fun prepareDevice() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
        listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
    )
    ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("/sdcard"))
    val link = checkNotNull(context.getExternalFilesDir(null)).toPath().resolve("files")
    if (!Files.isSymbolicLink(link) || Files.readSymbolicLink(link) != Paths.get(".")) {
        Files.deleteIfExists(link)
        runCatching { Files.createSymbolicLink(link, Paths.get(".")) }
    }
}

/**
 * For tests: the local service on free ports with the deployment pointed at its https origin (as
 * the shipped asset describes it, capabilities adjustable), and the device prepared. [settings] are
 * the service's own (system properties such as local.service.mediaProvider), set while it runs.
 */
internal class LocalServiceRule(
    var capabilities: MeetingClientCapabilities = MeetingClientCapabilities(true, true, true, true),
    private val settings: Map<String, String> = emptyMap(),
) : ExternalResource() {
    lateinit var service: LocalService
    val origin get() = "https://localhost:${service.httpsPort}"

    override fun before() {
        settings.forEach { (name, value) -> System.setProperty(name, value) }
        service = startLocalService(0, 0)
        System.setProperty("local.service.httpPort", service.httpPort.toString())
        MeetingDeploymentBootstrap.trustedSource = {
            MeetingClientDeployment(ServiceEndpoint.trustedHttps(origin), 1_400_000_001, capabilities, 1_400_000_002, listOf(origin))
        }
        prepareDevice()
    }

    override fun after() {
        // Statics outlive a test here (the app's one chat SDK among them): the app closes first.
        AppDriver.open?.close()
        MeetingDeploymentBootstrap.trustedSource = null
        service.stop()
        settings.keys.forEach(System::clearProperty)
    }

    /** A signed-in session of another user, for the other side of a two-person job. */
    fun signIn(account: String): LocalRequestSession =
        (LocalRequestSession.signInAccount(ServiceEndpoint.trustedHttps(origin), account) as SignInResult.Business).session
}

/**
 * Drives MainActivity the way a user does, and plays the system's part that Robolectric leaves
 * out: it runs the services the app starts, answers the microphone permission request and the
 * screen-capture consent. Shared by the job tests and the start harness (StartHarness).
 *
 * Actions, one a line: `type <tag> <text>`, `clear <tag>`, `tap <text>`, `tap #<tag>`, `back`,
 * `grant`, `deny`, `allow-capture`, `deny-capture`, `wait <ms>`, `restart` (close the app and start it
 * again), `pick <tag> yyyy-MM-dd HH:mm`, `background`, `foreground`; `#` starts a comment.
 */
internal class AppDriver(private val rule: ComposeTestRule) {
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private lateinit var current: MainActivity

    fun activity(): MainActivity = current

    /** Starts the app as the launcher does; a second launch after close() is the next start. */
    fun launch(): AppDriver {
        scenario = ActivityScenario.launch(MainActivity::class.java).also { it.onActivity { activity -> current = activity } }
        open = this
        settle()
        return this
    }

    /** Closes the app (its view models are cleared), as leaving it for good does. */
    fun close() {
        scenario?.close()
        scenario = null
        if (open === this) open = null
        shadowOf(Looper.getMainLooper()).idle()
        // The closed app logs its chat SDK out and releases it on its own threads. A start in this
        // same process waits for that (on a device the next start is mostly a new process): the
        // SDK has one owner per process, and a start that finds it held keeps its chat off.
        val probe = Any()
        val deadline = System.currentTimeMillis() + 10_000
        while (!ChatNativeWiring.processLease.acquire(probe) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        ChatNativeWiring.processLease.release(probe)
        // The IM stand-in is one object per process: what the closed app left on its thread (the
        // unInit that signs it out) runs first, so the next start meets it idle, as a new process's.
        CountDownLatch(1).also { idle -> ImService.enqueue(idle::countDown) }.await(10, TimeUnit.SECONDS)
    }

    fun signIn(account: String) {
        type("login_account", account)
        tap("#login_submit")
        waitForTag("shell_tab_me")
    }

    fun run(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        val verb = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "")
        when (verb) {
            "type" -> type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "clear" -> node(hasTestTag(rest)).performTextClearance()
            "tap" -> tap(rest)
            "back" -> rule.runOnUiThread { back() }
            "grant" -> answerMicrophone(true)
            "deny" -> answerMicrophone(false)
            "allow-capture" -> answerCapture(Activity.RESULT_OK)
            "deny-capture" -> answerCapture(Activity.RESULT_CANCELED)
            "wait" -> pause(rest.toLong())
            "restart" -> { close(); launch() }
            "background" -> background()
            "foreground" -> foreground()
            "pick" -> pick(rest.substringBefore(' '), rest.substringAfter(' '))
            else -> error("unknown action: $text")
        }
        settle()
    }

    /** Back goes to the topmost window, as on a device: a dialog that is showing, else the activity. */
    private fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
        if (dialog != null) dialog.onBackPressed() else activity().onBackPressedDispatcher.onBackPressed()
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

    /** Taps the control with [tag] once it is enabled: a reply still in flight disables it. */
    fun tapWhenEnabled(tag: String) {
        waitFor { exists(hasTestTag(tag) and isEnabled()) }
        run("tap #$tag")
    }

    /** Taps a date/time field and answers its real dialogs: the date picker, then the time picker. */
    fun pick(tag: String, value: String) {
        val (year, month, day, hour, minute) = value.split('-', ' ', ':').map(String::toInt)
        tap("#$tag")
        answerDialog<DatePickerDialog> { it.updateDate(year, month - 1, day) }
        answerDialog<TimePickerDialog> { it.updateTime(hour, minute) }
    }

    private inline fun <reified T : AlertDialog> answerDialog(crossinline set: (T) -> Unit) {
        val dialog = ShadowDialog.getLatestDialog() as T
        rule.runOnUiThread { set(dialog); dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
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

    /**
     * Real time passes and the main looper's clock moves with it, so delayed posts run too. The
     * looper runs all along in short steps, as a device's does: replies and timers due meanwhile
     * (a lease renewal) run on time, not after the whole pause.
     */
    fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            val step = (end - System.currentTimeMillis()).coerceIn(0, 50)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            settle()
        } while (System.currentTimeMillis() < end)
    }

    /** Lets the UI settle, then plays the system's part for what the app asked of it. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
        // A stopped activity draws no frames, and waiting for Compose would stall the looper.
        if (current.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) rule.waitForIdle()
    }

    /** The user leaves the app for another (it stops, in the background), or comes back to it. */
    fun background() = checkNotNull(scenario).moveToState(Lifecycle.State.CREATED).also { settle() }

    fun foreground() = checkNotNull(scenario).moveToState(Lifecycle.State.RESUMED).also { settle() }

    /** Every root's semantics tree: the page and any dialog over it; a stopped app draws none. */
    fun screen(): String {
        if (!current.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return "== the app is in the background"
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
        // Answered through the permission activity that requestPermissions started, as the system
        // does: that also ends the activity's one outstanding request, without which every later
        // request is refused at once.
        answerStartedActivity(
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions).putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED },
            ),
        )
    }

    /**
     * The system's screen-capture consent: runs the consent screen the app started
     * (TwilioProjectionConsentActivity) and answers the system dialog it opens with [result].
     */
    fun answerCapture(result: Int) {
        val started = checkNotNull(
            generateSequence { shadowOf(activity().application).nextStartedActivity }
                .firstOrNull { it.component?.className == TwilioProjectionConsentActivity::class.java.name },
        ) { "no capture consent is pending" }
        val consent = Robolectric.buildActivity(TwilioProjectionConsentActivity::class.java, started).setup()
        val dialog = checkNotNull(shadowOf(consent.get()).nextStartedActivityForResult) { "the consent screen asked nothing" }
        shadowOf(consent.get()).receiveResult(dialog.intent, result, Intent())
        consent.pause().stop().destroy()
    }

    /** Answers the activity that the app started for a result, as the system would. */
    fun answerStartedActivity(result: Int, data: Intent = Intent()) {
        val current = activity()
        val started = checkNotNull(shadowOf(current).nextStartedActivityForResult) { "no activity was started for a result" }
        shadowOf(current).receiveResult(started.intent, result, data)
    }

    companion object {
        /** The app a test launched and has not closed; LocalServiceRule closes it after the test. */
        var open: AppDriver? = null
    }
}
