package local.meeting.nativecheck

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import local.meeting.service.LocalService
import meeting.tencent.chat.ManagedLoginDriver
import meeting.tencent.chat.NativeLoginInstance
import meeting.tencent.chat.ProviderHistoryPage
import meeting.tencent.chat.ProviderRequest
import meeting.tencent.chat.ProviderSdkDriver
import meeting.tencent.chat.ProviderSendStatus
import meeting.tencent.chat.TencentLoginDriver
import meeting.tencent.chat.TencentSdkDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Private chat against the local service: the local chat's rules and the whole product-chat path. */
@RunWith(RobolectricTestRunner::class)
class PrivateChatServiceTest {
    private val service = LocalService.start(0, 0, File(System.getProperty("local.service.keystore")))
    private val origin = "https://localhost:${service.httpsPort}"
    private val endpoint = ServiceEndpoint.trustedHttps(origin)
    private val clock = ChatMonotonicClock { System.nanoTime() / 1_000_000 }
    private val alice = signIn("100001")
    private val bob = signIn("100002")

    init {
        // Chat is only between contacts: alice asks, bob accepts.
        val sent = LocalSessionProtocol.exchange(endpoint, "/v1/contact-requests/operations/op1", "recipientId=u_bob", alice.requestHeaders())
        LocalSessionProtocol.exchange(endpoint, "/v1/received/${sent!!.fields["requestId"]}/operations/op2", "action=ACCEPT", bob.requestHeaders())
    }

    @After
    fun stop() {
        MeetingDeploymentBootstrap.trustedSource = null
        service.stop()
    }

    private fun signIn(account: String) = (LocalRequestSession.signInAccount(endpoint, account) as SignInResult.Business).session

    @Test
    fun localChatSendsOncePerOperationAndPagesBackFromTheNewest() {
        val client = LocalPrivateChatClient(alice, clock)
        assertEquals(ChatPrepareResult.Denied, LocalPrivateChatClient(signIn("100003"), clock).prepare("u_alice", exactChatTextHash("x")))
        // Texts near the size limit need a page each under the 4 KiB reply cap.
        val texts = listOf("é", "è", "ê").map { it.repeat(569) }
        val ids = texts.map { text ->
            val ticket = (client.prepare("u_bob", exactChatTextHash(text)) as ChatPrepareResult.Ready).ticket
            val first = (client.send(ChatOperation(ticket, text)) as ChatSendResult.Proof).proof
            assertEquals(first.messageId, ((client.send(ChatOperation(ticket, text)) as ChatSendResult.Proof).proof.messageId))
            assertEquals(first.messageId, (client.receipt(ticket) as ChatSendResult.Proof).proof.messageId)
            first.messageId
        }
        val unsent = (client.prepare("u_bob", exactChatTextHash("later")) as ChatPrepareResult.Ready).ticket
        assertEquals(ChatProofOutcome.UNOBSERVED, (client.receipt(unsent) as ChatSendResult.Proof).proof.outcome)
        val reader = LocalPrivateChatClient(bob, clock)
        val pages = generateSequence((reader.load("u_alice", null) as ChatLoadResult.Page).page) { page ->
            page.nextCursor?.let { (reader.load("u_alice", it) as ChatLoadResult.Page).page }
        }.map { page -> page.messages.map { it.messageId } }.toList()
        assertEquals(listOf(listOf(ids[2]), listOf(ids[1]), listOf(ids[0])), pages)
    }

    @Test
    fun productChatReachesThePeerThroughControlPlaneImAndMetadata() {
        MeetingDeploymentBootstrap.trustedSource = {
            MeetingClientDeployment(endpoint, 1_400_000_001, MeetingClientCapabilities(true, true, true, true), 1_400_000_002, listOf(origin))
        }
        val worker = Executors.newSingleThreadExecutor()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val attachment = ChatControlAttachment(
            enabled = true,
            sdk = ManagedLoginDriver(true, 1_400_000_002) { ImInstance(context) },
            execute = { worker.execute(it) },
            clock = clock,
        )
        fun bind(session: LocalRequestSession, peer: String): ProviderChatBinding {
            worker.submit { attachment.attach(session) }.get()
            repeat(100) {
                worker.submit<ProviderChatBinding?> { attachment.messages(peer) { worker.execute(it) } }.get()?.let { return it }
                Thread.sleep(100)
            }
            error("no binding")
        }
        val sender = bind(alice, "u_bob")
        val ticket = sender.metadata.prepare("你好，bob")!!
        val operation = worker.submit<meeting.tencent.chat.ProviderOperation?> {
            sender.adapter.submit(ProviderRequest(sender.authority, ticket.operationId, "你好，bob"))
        }.get()!!
        repeat(50) { if (operation.status != ProviderSendStatus.SDK_SENT) Thread.sleep(100) }
        assertEquals(ProviderSendStatus.SDK_SENT, operation.status)
        // Bob's login replaces alice's in the one SDK of this process; the history is the service's.
        val reader = bind(bob, "u_alice")
        val pages = LinkedBlockingQueue<Any>()
        worker.execute { reader.adapter.latestPage({ worker.execute(it) }) { pages.put(it ?: "none") } }
        val page = pages.poll(5, TimeUnit.SECONDS) as ProviderHistoryPage
        assertEquals(listOf("u_alice" to "你好，bob"), page.rows.map { it.senderId to it.exactText })
        worker.submit { attachment.close() }.get()
    }

    /**
     * ChatNativeLoginInstance's work without its device-path check (the vendor log directory must be
     * /sdcard/Android/data/<package>/files, which Robolectric's external storage is not).
     */
    private class ImInstance(private val context: Context) : NativeLoginInstance {
        private val manager = V2TIMManager.getInstance()
        private var driver: TencentSdkDriver? = null
        @Volatile private var connected = false
        private val listener = object : V2TIMSDKListener() {
            override fun onConnectSuccess() { connected = true }
        }

        override fun messages(): ProviderSdkDriver? = driver.takeIf { connected }
        override fun initialize() = manager.initSDK(context, 1_400_000_002, V2TIMSDKConfig(), listener).also {
            driver = TencentSdkDriver(V2TIMManager.getMessageManager()) { connected }
        }
        override fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit) =
            TencentLoginDriver(manager, 1_400_000_002).login(chatUserId, userSig, done)
        override fun logout(done: (Boolean) -> Unit) {
            driver?.closeIncoming()
            TencentLoginDriver(manager, 1_400_000_002).logout(done)
        }
        override fun shutdown() {
            manager.removeIMSDKListener(listener)
            manager.unInitSDK()
        }
        override fun cleanup() = true
    }
}
