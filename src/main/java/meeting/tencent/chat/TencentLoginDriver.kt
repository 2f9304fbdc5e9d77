/*
 * Adapts V2TIMManager login and logout to LoginSdkDriver's single boolean callback. Success calls
 * done(true). Any SDK error calls done(false) and discards the error code and description.
 */
package meeting.tencent.chat

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager

class TencentLoginDriver(
    private val manager: V2TIMManager,
    override val sdkAppId: Int,
) : LoginSdkDriver {
    init {
        // A zero or negative app id fails construction with IllegalArgumentException.
        require(sdkAppId > 0)
    }

    override fun login(chatUserId: String, userSig: String, done: (Boolean) -> Unit) {
        manager.login(
            chatUserId,
            userSig,
            object : V2TIMCallback {
                override fun onSuccess() {
                    done(true)
                }

                override fun onError(code: Int, desc: String?) {
                    done(false)
                }
            },
        )
    }

    /**
     * Logout takes no user id, and its result reaches the caller only through done.
     */
    override fun logout(done: (Boolean) -> Unit) {
        manager.logout(
            object : V2TIMCallback {
                override fun onSuccess() {
                    done(true)
                }

                override fun onError(code: Int, desc: String?) {
                    done(false)
                }
            },
        )
    }
}
