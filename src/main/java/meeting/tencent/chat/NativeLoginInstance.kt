/*
 * Native session contract that ManagedLoginDriver drives. Loss reporting and message access
 * default to no-op and null, so implementations need only the lifecycle calls.
 */
package meeting.tencent.chat

import java.io.IOException

internal interface NativeLoginInstance {
    fun observeLoss(listener: ((LoginSdkLoss) -> Unit)?) = Unit
    fun messages(): ProviderSdkDriver? = null
    @Throws(IOException::class) fun initialize(): Boolean
    @Throws(IOException::class) fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit)
    fun logout(done: (Boolean) -> Unit)
    fun shutdown()
    fun cleanup(): Boolean
}
