/*
 * Wraps the process-wide TRTCCloud instance as a MeetingMedia that joins one room, relays voice
 * level, audio traffic, connection and exit callbacks to MeetingMedia.Events, and ties microphone
 * and playback foreground services to the room's lifetime. A class-level lease flag allows one
 * live instance at a time. It is taken in init and released when the SDK lookup fails or when
 * onExitRoom runs. enter installs a room listener whose callbacks ignore themselves once
 * roomListener no longer points at them, and exit or onExitRoom retire services and clear remote
 * shares. Remote share viewing and screen capture go to TrtcRemoteShares and TrtcScreenCapture
 * through small port objects over the same sdk.
 */
package local.meeting.nativecheck

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.tencent.trtc.TRTCStatistics
import org.json.JSONObject

class TrtcMeetingMedia(context: Context) : MeetingMedia {
    companion object {
        /**
         * Guarded by the class monitor. It is true from construction until onExitRoom or a failed
         * SDK lookup, so a second constructor call in between throws IllegalStateException from
         * check.
         */
        private var leased = false
    }

    private val applicationContext = context.applicationContext

    private var meetingEvents: MeetingMedia.Events? = null
    private var localUserId: String? = null
    private var roomListener: TRTCCloudListener? = null
    private var entered = false
    /**
     * Set by exit or onExitRoom and never cleared, so enter's check rejects a second use of the
     * same instance.
     */
    private var exiting = false
    /**
     * Toggled only by the connection lost/recovery callbacks. Remote shares treat the room as
     * usable only while entered, not exiting, and connected.
     */
    private var connected = true
    private var playbackToken: Long? = null
    private var microphoneToken: Long? = null
    /**
     * Bumped on every microphone start and retire. Service callbacks compare it with the value
     * they captured and return early once it has moved on.
     */
    private var microphoneGeneration = 0L
    /**
     * Users muted locally through setParticipantAudioMuted. The mute is reapplied when one of them
     * re-enters or after a connection recovery, and the set is emptied on exit.
     */
    private val blockedAudioIds = mutableSetOf<String>()
    /**
     * The lazy wrapper delays building TrtcRemoteShares until first use. The lambdas read
     * localUserId and the room flags at call time, not at construction.
     */
    private val remote by lazy {
        TrtcRemoteShares(object : RemoteShareSdkPort {
            override fun addListener(listener: TRTCCloudListener) = sdk.addListener(listener)
            override fun removeListener(listener: TRTCCloudListener) = sdk.removeListener(listener)
            override fun start(userId: String, stream: Int, view: TXCloudVideoView) {
                sdk.setRemoteRenderParams(userId, stream, TRTCCloudDef.TRTCRenderParams().apply {
                    fillMode = 1
                })
                sdk.startRemoteView(userId, stream, view)
            }

            override fun stop(userId: String, stream: Int) = sdk.stopRemoteView(userId, stream)
            override fun detach(userId: String, stream: Int) = sdk.updateRemoteView(userId, stream, null)
        }, { localUserId }, { entered && !exiting && connected })
    }
    private val capture by lazy {
        TrtcScreenCapture(object : ScreenCaptureSdkPort {
            override fun addListener(listener: TRTCCloudListener) = sdk.addListener(listener)
            override fun removeListener(listener: TRTCCloudListener) = sdk.removeListener(listener)
            override fun start(
                encoding: TRTCCloudDef.TRTCVideoEncParam,
            ) = sdk.startScreenCapture(
                TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB,
                encoding,
                TRTCCloudDef.TRTCScreenShareParams().apply {
                    floatingView = null
                    mediaProjection = null
                },
            )

            override fun stop() = sdk.stopScreenCapture()
        })
    }
    private var evaluatingLocalVoice = false

    /**
     * Property initializers run in declaration order, so this check runs before sdk's initializer.
     * That is why sdk's catch block has to release the lease again when sharedInstance throws.
     */
    init {
        synchronized(TrtcMeetingMedia::class.java) {
            check(!leased)
            leased = true
        }
    }

    private val sdk: TRTCCloud = try {
        TRTCCloud.sharedInstance(applicationContext).also {
            // Listener callbacks are delivered through a main-looper Handler, so the room
            // callbacks below run on the main thread.
            it.setListenerHandler(Handler(Looper.getMainLooper()))
        }
    } catch (failure: Exception) {
        synchronized(TrtcMeetingMedia::class.java) { leased = false }
        throw failure
    }

    /**
     * Returns false without touching the SDK until onEnterRoom has succeeded, or once exit has
     * begun.
     */
    override fun setSpeakerEnabled(enabled: Boolean): Boolean =
        if (entered && !exiting) {
            sdk.setAudioRoute(
                if (enabled) TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER
                else TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE,
            )
            true
        } else false

    /**
     * The local user's own id is refused, so only remote participants can end up in
     * blockedAudioIds.
     */
    override fun setParticipantAudioMuted(mediaUserId: String, muted: Boolean): Boolean =
        if (entered && !exiting && mediaUserId != localUserId) {
            // 只拒绝本地下行，不能发送远端房间级控制。
            sdk.muteRemoteAudio(mediaUserId, muted)
            if (muted) blockedAudioIds.add(mediaUserId) else blockedAudioIds.remove(mediaUserId)
            true
        } else false

    override fun enter(grant: MeetingGrant, events: MeetingMedia.Events) {
        check(!entered && !exiting && roomListener == null && !grant.simulated)
        localUserId = grant.mediaUserId
        meetingEvents = events
        // Remote audio is received automatically and remote video is not. Video arrives only
        // through startRemoteView in the share port.
        sdk.setDefaultStreamRecvMode(true, false)
        sdk.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER)
        val listener = object : TRTCCloudListener() {
            override fun onUserVoiceVolume(
                volumes: ArrayList<TRTCCloudDef.TRTCVolumeInfo>?,
                totalVolume: Int,
            ) {
                // Reports nothing unless a microphone service is running. The level is the loudest
                // local entry clamped to 0..100. For example, with local id u1, entries ("",40)
                // and ("u2",90) give 40, and a null list gives 0.
                if (roomListener != this || !entered || exiting || microphoneToken == null) return
                // TRTC 回调用 userId 为空表示本地用户。
                val level = (volumes ?: emptyList())
                    .filter { it.userId.isNullOrEmpty() || it.userId == localUserId }
                    .maxOfOrNull { it.volume } ?: 0
                events.audioLevel(level.coerceIn(0, 100))
            }

            override fun onStatistics(stats: TRTCStatistics?) {
                if (roomListener != this || !entered || exiting || stats == null) return
                // Negative bitrates count as zero, so local entries of 32 and -1 report up = 32.
                val up = stats.localArray.orEmpty().sumOf { it.audioBitrate.coerceAtLeast(0) }
                val down = stats.remoteArray.orEmpty().sumOf { it.audioBitrate.coerceAtLeast(0) }
                events.audioTraffic(up, down)
            }

            override fun onEnterRoom(result: Long) {
                if (roomListener != this) return
                // A positive result means the room was entered; while exiting it is dropped, as
                // onExitRoom follows. Anything else is passed straight to events.entered as a
                // failure code.
                if (result > 0 && !exiting) {
                    // entered must be true before observeOffers, because the remote-share
                    // availability lambda checks it.
                    entered = true
                    try {
                        // 入场后建立远端订阅期望。
                        remote.observeOffers()
                    } catch (_: Exception) {
                        events.error(-1)
                        return
                    }
                    try {
                        // A successful events.entered is sent only once the playback service
                        // reports ready and this listener is still current. If observeOffers
                        // throws, neither the entered event nor the playback service happens.
                        playbackToken = MeetingPlaybackService.start(
                            applicationContext,
                            {
                                if (roomListener == this && entered && !exiting) {
                                    events.entered(result)
                                }
                            },
                        ) {
                            if (roomListener == this && entered && !exiting) {
                                events.error(-80002)
                            }
                        }
                    } catch (_: Exception) {
                        events.error(-80002)
                    }
                } else if (result <= 0) {
                    events.entered(result)
                }
            }

            override fun onExitRoom(reason: Int) {
                if (roomListener != this) return
                // Flags are set first so late service callbacks see exiting. The lease is released
                // before events.exited, so a handler there may construct a new instance.
                // meetingEvents is cleared only after the exit event is delivered.
                entered = false
                exiting = true
                retireMicrophoneService()
                retirePlaybackService()
                try {
                    remote.clear()
                } catch (_: Exception) {
                }
                localUserId = null
                blockedAudioIds.clear()
                try {
                    capture.roomExited()
                } catch (_: Exception) {
                }
                sdk.removeListener(this)
                roomListener = null
                synchronized(TrtcMeetingMedia::class.java) { leased = false }
                events.exited(reason)
                meetingEvents = null
            }

            override fun onRemoteUserEnterRoom(userId: String) {
                if (roomListener != this || exiting) return
                // A user muted before leaving stays muted on return. A failure is reported, but
                // the peer is still passed to remote.
                if (userId in blockedAudioIds) try {
                    sdk.muteRemoteAudio(userId, true)
                } catch (_: Exception) {
                    events.error(-1)
                }
                remote.peerEntered(userId)
            }

            override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
                if (roomListener != this || exiting) return
                remote.peerLeft(userId)
            }

            override fun onConnectionLost() {
                if (roomListener != this || exiting) return
                // connected goes false before remote.disconnect, so the availability lambda
                // already reports the room unusable while remote reacts.
                connected = false
                events.connectionLost()
                try {
                    remote.disconnect()
                } catch (_: Exception) {
                    events.error(-1)
                }
            }

            override fun onConnectionRecovery() {
                if (roomListener != this || exiting) return
                connected = true
                try {
                    remote.observeOffers()
                    // connectionRecovered is sent even if restoring offers or mutes threw. In that
                    // case the error event precedes it.
                    blockedAudioIds.forEach { sdk.muteRemoteAudio(it, true) }
                } catch (_: Exception) {
                    events.error(-1)
                }
                events.connectionRecovered()
            }

            override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
                if (roomListener == this) events.error(errCode, errMsg)
            }
        }
        // Assigned before addListener and enterRoom, so the identity check in onEnterRoom matches
        // this listener.
        roomListener = listener
        sdk.addListener(listener)

        val params = TRTCCloudDef.TRTCParams()
        try {
            params.apply {
                this.sdkAppId = grant.sdkAppId
                this.roomId = grant.roomId
                userId = grant.mediaUserId
                userSig = grant.takeSignature()
                privateMapKey = grant.takePrivateMapKey()
            }
            sdk.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
        } finally {
            // Runs whether enterRoom returns or throws, blanking the credential fields of params
            // afterwards.
            params.userSig = ""
            params.privateMapKey = ""
        }
    }

    /**
     * Requires an entered room and a grant with a lease. Only the private map key is pushed, as
     * JSON {"api":"updatePrivateMapKey","params":{"privateMapKey":…}}. The result re-checks the
     * room flags after the call.
     */
    override fun renew(grant: MeetingGrant): Boolean {
        check(entered && !exiting && !grant.simulated &&
              grant.lease != null)
        grant.takeSignature()
        val privateMapKey = grant.takePrivateMapKey()
        val param = JSONObject()
            .put("api", "updatePrivateMapKey")
            .put("params", JSONObject().put("privateMapKey", privateMapKey))
        sdk.callExperimentalAPI(param.toString())
        return entered && !exiting
    }

    override fun setRemoteShareEvents(events: MeetingMedia.RemoteShareEvents?) =
        remote.setEvents(events)

    override fun createRemoteShareView(context: Context): View =
        TXCloudVideoView(context)

    override fun startRemoteShare(userId: String, view: View) {
        // The view has to come from createRemoteShareView, because startRemoteView accepts only
        // TXCloudVideoView.
        require(view is TXCloudVideoView) { "TRTC requires its own remote share view" }
        remote.start(userId, view)
    }

    override fun stopRemoteShare(userId: String) = remote.stop(userId)

    /**
     * A repeat call returns at once. exitRoom sits in finally, so it runs even if remote.clear
     * throws. Listener removal, the lease release and events.exited happen later, in onExitRoom.
     */
    override fun exit() {
        if (exiting) return
        exiting = true
        retireMicrophoneService()
        retirePlaybackService()
        try {
            remote.clear()
        } finally {
            sdk.exitRoom()
        }
    }

    override fun startMicrophone() {
        check(entered && !exiting)
        check(microphoneToken == null)
        // The generation captured here lets both service callbacks ignore themselves after a stop
        // or a later start.
        val generation = ++microphoneGeneration
        microphoneToken = MeetingMicrophoneService.start(
            applicationContext,
            {
                if (generation != microphoneGeneration || !entered || exiting) return@start
                try {
                    // Volume evaluation is switched on before local audio starts, so
                    // onUserVoiceVolume has data once the microphone token is set.
                    setVolumeEvaluation(true)
                    sdk.muteLocalAudio(false)
                    sdk.startLocalAudio(1)
                } catch (_: Exception) {
                    meetingEvents?.error(-1302)
                }
            },
            {
                if (generation != microphoneGeneration || !entered || exiting) return@start
                meetingEvents?.error(-80001)
            },
        )
    }

    private fun retireMicrophoneService() {
        // The generation is bumped before the service is stopped, so any callback it still
        // delivers is ignored.
        microphoneGeneration += 1
        val token = microphoneToken
        microphoneToken = null
        setVolumeEvaluation(false)
        if (token != null) MeetingMicrophoneService.stop(applicationContext, token)
    }

    private fun setVolumeEvaluation(enabled: Boolean) {
        // Skips repeat calls. The flag changes only if the SDK call did not throw, so after a
        // failure the next call tries again. The interval is in milliseconds.
        if (evaluatingLocalVoice == enabled) return
        try {
            sdk.enableAudioVolumeEvaluation(
                enabled,
                TRTCCloudDef.TRTCAudioVolumeEvaluateParams().apply { interval = 500 },
            )
            evaluatingLocalVoice = enabled
        } catch (_: Exception) {
        }
    }

    private fun retirePlaybackService() {
        val token = playbackToken
        playbackToken = null
        if (token != null) MeetingPlaybackService.stop(applicationContext, token)
    }

    override fun stopMicrophone() {
        // retireMicrophoneService runs in finally, so the token, generation and volume evaluation
        // are reset even if stopLocalAudio throws.
        try {
            sdk.stopLocalAudio()
        } finally {
            retireMicrophoneService()
        }
    }

    override fun startSharing(events: (ShareEvent, Int?) -> Unit) {
        // Capture may start only inside an entered room. onExitRoom notifies capture through
        // roomExited.
        check(entered && !exiting)
        capture.start(events)
    }

    override fun stopSharing() = capture.stop()
}
