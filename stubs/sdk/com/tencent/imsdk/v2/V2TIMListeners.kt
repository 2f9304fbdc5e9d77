// Stand-in for the Tencent IM SDK (not served by any registry): the callback, listener and config
// types this app uses, with the members it calls. See V2TIMManager.kt for how the stand-in works.
package com.tencent.imsdk.v2

interface V2TIMCallback {
    fun onSuccess()
    fun onError(code: Int, desc: String?)
}

interface V2TIMValueCallback<T> {
    fun onSuccess(value: T)
    fun onError(code: Int, desc: String?)
}

interface V2TIMSendCallback<T> : V2TIMValueCallback<T> {
    fun onProgress(progress: Int)
}

/** Connection and account events; every method is a no-op unless overridden. */
open class V2TIMSDKListener {
    open fun onConnecting() = Unit
    open fun onConnectSuccess() = Unit
    open fun onConnectFailed(code: Int, desc: String?) = Unit
    open fun onKickedOffline() = Unit
    open fun onUserSigExpired() = Unit
}

open class V2TIMAdvancedMsgListener {
    open fun onRecvNewMessage(msg: V2TIMMessage) = Unit
}

class V2TIMSDKConfig {
    // Accepted and ignored: the stand-in writes no log files.
    var logLevel: Int = V2TIM_LOG_NONE

    companion object {
        const val V2TIM_LOG_NONE = 0
    }
}

/** Offline push settings; the stand-in has no push service and ignores them. */
class V2TIMOfflinePushInfo
