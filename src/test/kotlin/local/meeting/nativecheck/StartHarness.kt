package local.meeting.nativecheck

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import local.meeting.service.LocalService
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host (README, "Run"): starts the local service, launches MainActivity under
 * Robolectric with the app's own manifest and resources, then reads user actions (AppDriver's
 * language) from the file named by -Dactions, or from standard input, and prints what is on screen
 * after each one. Surefire does not pick it up (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class StartHarness {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        prepareDevice()
        val driver = AppDriver(rule).launch()
        println("== start\n" + driver.screen())
        val source = System.getProperty("actions")?.takeIf { it.isNotEmpty() }?.let { File(it).bufferedReader() }
            ?: System.`in`.bufferedReader()
        // Lines are read on their own thread: while the next one is awaited (someone typing), the
        // app keeps running, so its timers and replies (a lease renewal) are not held up.
        val lines = LinkedBlockingQueue<Optional<String>>()
        thread(isDaemon = true) {
            source.useLines { it.forEach { line -> lines.put(Optional.of(line)) } }
            lines.put(Optional.empty())
        }
        while (true) {
            val next = lines.poll()
            if (next == null) {
                driver.pause(50)
                continue
            }
            val line = next.orElse(null) ?: return
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val outcome = runCatching { driver.run(line) }.exceptionOrNull()
            println("== $line" + (outcome?.let { "  (failed: ${it.message?.lineSequence()?.first()})" } ?: ""))
            println(driver.screen())
            if (driver.activity().isFinishing) {
                println("== the app closed")
                return
            }
        }
    }

    companion object {
        private var service: LocalService? = null

        @JvmStatic @BeforeClass
        fun startService() {
            service = startLocalService()
        }

        @JvmStatic @AfterClass
        fun stopService() {
            service?.stop()
        }
    }
}
