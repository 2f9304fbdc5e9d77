/*
 * Drives SDK login and logout with Boolean callbacks; login may also throw IOException.
 */
package meeting.tencent.chat

import java.io.IOException

interface LoginSdkDriver {
    val sdkAppId: Int

    @Throws(IOException::class)
    fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit)

    fun logout(done: (Boolean) -> Unit)
}
