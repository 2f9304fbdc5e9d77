/*
 * Stand-in for the TRTC SDK (com.tencent.liteav:LiteAVSDK_TRTC 13.x). The served SDK loads Android
 * native libraries (UnsatisfiedLinkError under Robolectric) and needs Tencent's media servers, so
 * this file keeps only the classes and members the app calls, with the signatures it calls them
 * with. Calls succeed locally and answer with the listener callbacks the app waits for (entering
 * and leaving the room, screen capture start and stop) on the listener handler; no audio or video
 * moves, so no remote user, sub stream, frame, volume or statistics callback ever arrives.
 */
package com.tencent.trtc

import android.content.Context
import android.media.projection.MediaProjection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.tencent.rtmp.ui.TXCloudVideoView
import java.util.concurrent.CopyOnWriteArrayList

object TRTCCloudDef {
    const val TRTC_APP_SCENE_VIDEOCALL = 0
    const val TRTC_AUDIO_ROUTE_SPEAKER = 0
    const val TRTC_AUDIO_ROUTE_EARPIECE = 1
    const val TRTC_VIDEO_STREAM_TYPE_SUB = 2

    class TRTCParams {
        var sdkAppId = 0
        var roomId = 0
        var userId = ""
        var userSig = ""
        var privateMapKey = ""
    }

    class TRTCRenderParams {
        var fillMode = 0
    }

    class TRTCVideoEncParam {
        var videoResolution = 0
        var videoFps = 0
        var videoBitrate = 0
        var minVideoBitrate = 0
        var enableAdjustRes = false
    }

    class TRTCScreenShareParams {
        var floatingView: View? = null
        var mediaProjection: MediaProjection? = null
    }

    class TRTCAudioVolumeEvaluateParams {
        var interval = 300
    }

    class TRTCVolumeInfo {
        var userId: String? = null
        var volume = 0
    }
}

class TRTCStatistics {
    class TRTCLocalStatistics {
        var audioBitrate = 0
    }

    class TRTCRemoteStatistics {
        var audioBitrate = 0
    }

    var localArray: ArrayList<TRTCLocalStatistics>? = null
    var remoteArray: ArrayList<TRTCRemoteStatistics>? = null
}

open class TRTCCloudListener {
    open fun onEnterRoom(result: Long) {}
    open fun onExitRoom(reason: Int) {}
    open fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {}
    open fun onRemoteUserEnterRoom(userId: String) {}
    open fun onRemoteUserLeaveRoom(userId: String, reason: Int) {}
    open fun onConnectionLost() {}
    open fun onConnectionRecovery() {}
    open fun onUserVoiceVolume(volumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?, totalVolume: Int) {}
    open fun onStatistics(stats: TRTCStatistics?) {}
    open fun onUserSubStreamAvailable(userId: String, isAvailable: Boolean) {}
    open fun onUserVideoSizeChanged(userId: String, type: Int, w: Int, h: Int) {}
    open fun onFirstVideoFrame(userId: String, type: Int, w: Int, h: Int) {}
    open fun onScreenCaptureStarted() {}
    open fun onScreenCapturePaused() {}
    open fun onScreenCaptureResumed() {}
    open fun onScreenCaptureStopped(reason: Int) {}
}

/**
 * One engine per process, as sharedInstance hands out. Room and capture state is kept so that
 * leaving or stopping twice answers once.
 */
class TRTCCloud private constructor() {
    private val listeners = CopyOnWriteArrayList<TRTCCloudListener>()
    private var handler = Handler(Looper.getMainLooper())
    private var room: Int? = null
    private var capturing = false

    fun setListenerHandler(handler: Handler) {
        this.handler = handler
    }

    fun addListener(listener: TRTCCloudListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: TRTCCloudListener) {
        listeners.remove(listener)
    }

    fun setDefaultStreamRecvMode(autoRecvAudio: Boolean, autoRecvVideo: Boolean) {}

    fun setAudioRoute(route: Int) {}

    fun muteRemoteAudio(userId: String, mute: Boolean) {}

    /**
     * Answers onEnterRoom with the milliseconds entering took (at least 1, a success) on the
     * listener handler. Credentials are not kept.
     */
    fun enterRoom(param: TRTCCloudDef.TRTCParams, scene: Int) {
        val started = SystemClock.elapsedRealtime()
        room = param.roomId
        notify { it.onEnterRoom((SystemClock.elapsedRealtime() - started).coerceAtLeast(1)) }
    }

    fun exitRoom() {
        if (room == null) return
        room = null
        if (capturing) stopScreenCapture()
        notify { it.onExitRoom(0) }
    }

    fun callExperimentalAPI(jsonStr: String) {}

    fun enableAudioVolumeEvaluation(enable: Boolean, params: TRTCCloudDef.TRTCAudioVolumeEvaluateParams) {}

    fun startLocalAudio(quality: Int) {}

    fun stopLocalAudio() {}

    fun muteLocalAudio(mute: Boolean) {}

    fun setRemoteRenderParams(userId: String, streamType: Int, params: TRTCCloudDef.TRTCRenderParams) {}

    fun startRemoteView(userId: String, streamType: Int, view: TXCloudVideoView?) {}

    fun updateRemoteView(userId: String, streamType: Int, view: TXCloudVideoView?) {}

    fun stopRemoteView(userId: String, streamType: Int) {}

    fun startScreenCapture(
        streamType: Int,
        encParams: TRTCCloudDef.TRTCVideoEncParam,
        shareParams: TRTCCloudDef.TRTCScreenShareParams,
    ) {
        check(room != null && !capturing)
        capturing = true
        notify { it.onScreenCaptureStarted() }
    }

    fun stopScreenCapture() {
        if (!capturing) return
        capturing = false
        notify { it.onScreenCaptureStopped(0) }
    }

    private fun notify(callback: (TRTCCloudListener) -> Unit) {
        handler.post { listeners.forEach(callback) }
    }

    companion object {
        private var instance: TRTCCloud? = null

        @JvmStatic
        @Synchronized
        fun sharedInstance(context: Context): TRTCCloud = instance ?: TRTCCloud().also { instance = it }
    }
}
