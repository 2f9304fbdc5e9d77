/*
 * Wraps one IM SDK session tied to a scoped storage directory and a process lease. initialize
 * checks the external log directory layout, then starts the SDK with the scoped context and
 * logging off, and creates the login and message drivers only if that start succeeds. The listener
 * keeps a connected flag and forwards connect failures, kick-offs and signature expiry to the loss
 * sink. shutdown detaches the listener and uninitializes the SDK, and cleanup removes the log tree
 * and scoped storage before it releases the lease.
 */
package local.meeting.nativecheck

import android.content.Context
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMSDKConfig
import com.tencent.imsdk.v2.V2TIMSDKListener
import java.io.File
import java.io.IOException
import meeting.tencent.chat.LoginSdkDriver
import meeting.tencent.chat.LoginSdkLoss
import meeting.tencent.chat.NativeLoginInstance
import meeting.tencent.chat.ProviderSdkDriver
import meeting.tencent.chat.TencentLoginDriver
import meeting.tencent.chat.TencentSdkDriver

/** Tencent IM SDK instance bound to one scoped storage directory and process lease. */
internal class ChatNativeLoginInstance(
    private val base: Context,
    private val scoped: ChatScopedContext,
    private val appId: Int,
    private val leaseOwner: Any
) : NativeLoginInstance {
    private var manager: V2TIMManager? = null
    private var driver: LoginSdkDriver? = null
    private var messages: TencentSdkDriver? = null
    private var logs: File? = null
    private var initialized = false
    @Volatile private var connected = false
    @Volatile private var lossSink: ((LoginSdkLoss) -> Unit)? = null
    private val listener = object : V2TIMSDKListener() {
        // No loss is reported here, but messages() returns null until onConnectSuccess sets the
        // flag again.
        override fun onConnecting() { connected = false }
        override fun onConnectSuccess() { connected = true }
        override fun onConnectFailed(code: Int, desc: String?) {
            connected = false
            lossSink?.invoke(LoginSdkLoss.CONNECT_FAILED)
        }
        override fun onKickedOffline() {
            connected = false
            lossSink?.invoke(LoginSdkLoss.KICKED_OFFLINE)
        }
        override fun onUserSigExpired() {
            connected = false
            lossSink?.invoke(LoginSdkLoss.SIGNATURE_EXPIRED)
        }
    }

    /**
     * Both flags must hold: after a successful initSDK but before onConnectSuccess, this returns
     * null.
     */
    override fun messages(): ProviderSdkDriver? = messages.takeIf { initialized && connected }
    override fun observeLoss(lossSink: ((LoginSdkLoss) -> Unit)?) { this.lossSink = lossSink }

    @Throws(IOException::class)
    override fun initialize(): Boolean {
        // With no external files directory, this returns false and nothing else has been set.
        val parent = base.getExternalFilesDir(null) ?: return false
        val parentRoot = trustedChatStorageDirectory(parent)
        val path = File(parentRoot, "log/tencent").absoluteFile
        // If a component of the path resolves elsewhere, its canonical form differs from the
        // absolute one and this throws IllegalStateException.
        check(path == path.canonicalFile) { "Vendor log ancestor alias denied" }
        val selected = File(path, "imsdk").absoluteFile
        // A leftover imsdk directory makes initialization throw rather than reusing it.
        check(selected.canonicalFile == selected && !selected.exists()) {
            "Preexisting vendor log scope requires explicit recovery"
        }
        // The fixed path must resolve to the same directory; where external storage is mounted
        // elsewhere, initialize throws.
        val confirmed = File("/sdcard/Android/data/${base.packageName}/files/log/tencent/imsdk")
        check(confirmed.canonicalFile == selected) { "Vendor path is unconfirmed on this device" }
        // Set before initSDK so cleanup still removes the directory if the SDK fails to start.
        logs = selected
        manager = V2TIMManager.getInstance()
        initialized = manager!!.initSDK(
            scoped,
            appId,
            V2TIMSDKConfig().apply { logLevel = V2TIMSDKConfig.V2TIM_LOG_NONE },
            listener
        )
        if (initialized) {
            driver = TencentLoginDriver(manager!!, appId)
            // The gate lambda reads both flags again on each call, so the driver sees a later
            // disconnect or shutdown.
            messages = TencentSdkDriver(V2TIMManager.getMessageManager()) { initialized && connected }
        }
        return initialized
    }

    @Throws(IOException::class)
    override fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit) {
        // If initialize has not run or has failed, there is no driver and the callback gets false
        // at once.
        driver?.login(chatUserId, userSig, done) ?: done(false)
    }

    override fun logout(done: (Boolean) -> Unit) {
        // Cleared first so messages() stops returning the driver while logout is in progress.
        connected = false
        messages?.closeIncoming()
        // With no driver, or one from a failed start, logout is skipped and done(true) is called
        // directly.
        driver?.takeIf { initialized }?.logout(done) ?: done(true)
    }

    override fun shutdown() {
        connected = false
        messages?.closeIncoming()
        messages = null
        lossSink = null
        // The listener is removed before unInitSDK, so it gets no further callbacks during
        // teardown.
        manager?.removeIMSDKListener(listener)
        manager?.unInitSDK()
        driver = null
        manager = null
        initialized = false
    }

    /**
     * Because of &&, each step runs only if the one before it succeeded. For example, if removing
     * the log tree fails, the scoped storage stays and the lease is still held.
     */
    override fun cleanup(): Boolean =
        (logs == null || ChatScopedContext.removeOwnedTree(logs!!, checkNotNull(logs!!.parentFile))) &&
            scoped.cleanup() && ChatNativeWiring.processLease.release(leaseOwner)
}
