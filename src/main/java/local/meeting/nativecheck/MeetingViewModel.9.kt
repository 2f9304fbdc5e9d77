package local.meeting.nativecheck

import androidx.lifecycle.ViewModel

class MeetingViewModel(
    private val now: () -> Long,
    private val dispatch: (() -> Unit) -> Unit,
    private val planning: MeetingPlanning?,
) : ViewModel() {
    private var media: MeetingMedia? = null
    private var meetingText: MeetingTextViewModel? = null
    private var session: LocalRequestSession? = null
    private val screenShare = ScreenShareSession()
    private var generation = 0L
    private var leaseLapseRecovery: LeaseLapseRecovery? = null
    private var lifecycleId: String? = null
    private var automaticJoin = false
    private var foreground = false
    private var exitRequested = false
    private var microphoneId = 0L
    private var shareId = 0L
    private var mayMic = false
    private var mayShare = false
    private var expires = 0L

    private fun rememberExit(message: String, exitCode: Int? = null) {
        // Only the first exit reason is kept, and only while a session exists. Later calls never
        // overwrite it.
        if (snapshot.exitReason == null && session != null) {
            // The exit button prefers the typed input, then the meeting id. It stays null when
            // both are blank.
            val target = snapshot.input.takeIf { it.isNotBlank() } ?: snapshot.meetingId.takeIf { it.isNotBlank() }
            snapshot = snapshot.copy(
                exitReason = message,
                exitCode = exitCode,
                exitButtonText = target,
            )
        }
    }

    private fun abnormalExit(message: String, code: Int? = null) {
        rememberExit(message, code)
        leave()
    }

    private fun reportEntryFailure(code: Int, detail: String? = null): Boolean {
        val terminalMessage = MeetingFailurePolicy.serviceEntryFailureMessage(code)
        // Once exit is requested, an entry failure may only replace a -3301 exit that was recorded
        // during ENTERING or ENTER_UNKNOWN. It must also have a known terminal message.
        if (exitRequested) {
            val current = snapshot.firstMediaFailure
            if (snapshot.exitCode != -3301 || terminalMessage == null
                || current == null
                || current.phase != "ENTERING" && current.phase != "ENTER_UNKNOWN"
            ) return false
            snapshot = snapshot.copy(
                shareErrorCode = code,
                exitReason = terminalMessage,
                exitCode = code,
                firstMediaFailure = MediaFailureRecord.create(code, current.phase, detail),
            )
            return true
        }
        val phase = snapshot.phase
        // Outside the entry phases this returns false, so the caller handles the code another way.
        if (phase != MeetingPhase.ENTERING && phase != MeetingPhase.ENTER_UNKNOWN) return false
        snapshot = snapshot.copy(
            shareErrorCode = code,
            firstMediaFailure = MediaFailureRecord.create(code, phase.name, detail),
        )
        abnormalExit(
            terminalMessage ?: "无法连接会议（错误码 $code），请稍后重新加入。",
            code,
        )
        return true
    }

    private fun handleMediaError(code: Int) {
        when (MeetingFailurePolicy.scope(code)) {
            MediaFailureScope.MICROPHONE -> {
                val message = when (code) {
                    -1319 -> "麦克风被其他应用占用，请稍后重新开启。"
                    -1317 -> "麦克风权限不可用，请在系统设置中允许后重新开启。"
                    -80001 -> "麦克风已停止，请重新开启。"
                    else -> "麦克风启动失败，请检查设备后重新开启。"
                }
                snapshot = snapshot.copy(feedback = message)
                // This avoids re-entering stopMicrophone while a stop is already in progress.
                if (snapshot.microphone != MicrophoneState.STOPPING) stopMicrophone()
            }
            MediaFailureScope.SCREEN -> {
                snapshot = snapshot.copy(
                    feedback = when (code) {
                        -7001 -> "屏幕共享已被系统停止，可重新发起共享。"
                        -102015 -> "当前无共享权限，请联系主持人。"
                        -102016 -> "其他成员正在共享，请稍后重试。"
                        else -> "屏幕共享未能启动，请重新授权后重试。"
                    },
                )
                stopSharing()
            }
            MediaFailureScope.PLAYBACK ->
                snapshot = snapshot.copy(feedback = "扬声器暂不可用，请检查音量和音频设备。")
            // Capture may still be live, so the meeting is left by force rather than left running.
            MediaFailureScope.UNSAFE_CAPTURE_STOP -> {
                rememberExit("麦克风停止状态无法确认，正在退出会议。", exitCode = code)
                requestExit(forced = true)
            }
            MediaFailureScope.ROOM -> {
                abnormalExit(
                    if (code == -80002) "会议后台音频服务已停止，请返回应用后重新加入。"
                    else "会议连接失败（$code），请检查网络或入会资格后重试。",
                    code,
                )
            }
            MediaFailureScope.UNKNOWN -> {
                // Unknown codes end the meeting only while entering. Later, they only set
                // feedback.
                if (snapshot.phase in setOf(MeetingPhase.ENTERING, MeetingPhase.ENTER_UNKNOWN)) {
                    abnormalExit("连接会议失败（$code），请稍后重试。", code)
                } else {
                    snapshot = snapshot.copy(
                        feedback = "会议功能暂时异常（$code），可重试该操作；若持续异常请重新加入。",
                    )
                }
            }
        }
    }

    internal fun toggleSpeaker() {
        if (!usableMedia()) return
        val requested = !snapshot.speakerEnabled
        // A thrown exception, a false result or missing media all count as failure, so
        // speakerEnabled changes only on a confirmed switch.
        if (runCatching { media?.setSpeakerEnabled(requested) == true }.getOrDefault(false)) {
            snapshot = snapshot.copy(feedback = null, speakerEnabled = requested)
        } else {
            snapshot = snapshot.copy(feedback = "暂时无法切换音频输出，请重试。")
        }
    }

    fun microphone(requestPermission: ((Boolean) -> Unit) -> Unit) {
        if (!usableMedia()) return
        if (!mayMic) {
            snapshot = snapshot.copy(feedback = "当前无麦克风权限，请联系主持人。")
            return
        }
        // Repeated taps are ignored while the permission prompt is open.
        if (snapshot.microphone == MicrophoneState.PERMISSION_PENDING) return
        // A tap on an unconfirmed microphone acts as turning it off.
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED) {
            stopMicrophone()
            return
        }
        // Bumping the id makes answers from any earlier prompt stale.
        val id = ++microphoneId
        val observedGeneration = generation
        snapshot = snapshot.copy(microphone = MicrophoneState.PERMISSION_PENDING)
        try {
            requestPermission { granted ->
                dispatch {
                    // Ignore answers that belong to a superseded request or an earlier meeting.
                    if (id != microphoneId || observedGeneration != generation || !usableMedia()) return@dispatch
                    if (!granted) {
                        snapshot = snapshot.copy(
                            microphone = MicrophoneState.DENIED,
                            feedback = "未获得麦克风权限，仍可留在会议中。",
                        )
                        return@dispatch
                    }
                    snapshot = snapshot.copy(microphone = MicrophoneState.REQUESTED_UNVERIFIED, feedback = null)
                    try {
                        media?.startMicrophone()
                    } catch (_: Exception) {
                        // A synchronous start failure goes through the same policy under code
                        // -1302.
                        handleMediaError(-1302)
                    }
                }
            }
        } catch (_: Exception) {
            // The state is still PERMISSION_PENDING here, so it must be reset.
            stopMicrophone()
        }
    }

    private fun stopMicrophone() {
        // The id is bumped before any early return, so a pending permission answer is dropped even
        // when there is nothing to stop.
        microphoneId++
        if (exitRequested || snapshot.microphone == MicrophoneState.OFF) return
        // The current media is captured so that a replacement during the stop call can be
        // detected.
        val activeMedia = media
        if (activeMedia == null) {
            snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            return
        }
        snapshot = snapshot.copy(
            microphone = MicrophoneState.STOPPING,
            microphoneLevel = 0,
            microphoneSpeaking = false,
        )
        try {
            activeMedia.stopMicrophone()
            // OFF is written only if the same media is still attached and no exit was requested
            // during the call.
            if (media === activeMedia && !exitRequested) {
                snapshot = snapshot.copy(microphone = MicrophoneState.OFF)
            }
        } catch (_: Exception) {
            // A failed stop on the current media leaves capture unknown, so the meeting is exited
            // by force.
            if (media === activeMedia) {
                rememberExit("麦克风停止状态无法确认，正在退出会议。")
                snapshot = snapshot.copy(microphone = MicrophoneState.STOP_UNKNOWN)
                requestExit(forced = true)
            }
        }
    }

    fun startSharing() {
        if (!usableMedia()) return
        if (!mayShare) {
            snapshot = snapshot.copy(feedback = "当前无共享权限，请联系主持人。")
            return
        }
        // Null means no new share intent was opened, and nothing changes.
        val intentId = screenShare.begin() ?: return
        val id = ++shareId
        val observedGeneration = generation
        snapshot = snapshot.copy(shareState = screenShare.state, feedback = null)
        armShareDeadline(false)
        try {
            media?.startSharing { event, code ->
                dispatch {
                    // Ignore events that belong to a superseded share or an earlier meeting.
                    if (id != shareId || observedGeneration != generation || media == null || exitRequested) return@dispatch
                    // STOPPED is handled before the authorization check, so a stop is always
                    // recorded.
                    if (event == ShareEvent.STOPPED) {
                        val oldState = screenShare.state
                        if (!screenShare.accept(intentId, event)) return@dispatch
                        cancelShareDeadline()
                        // Any further events from this share are now stale.
                        shareId++
                        snapshot = snapshot.copy(
                            shareState = screenShare.state,
                            shareErrorCode = code,
                            feedback = when (oldState) {
                                ShareState.CONSENT_PENDING ->
                                    "未开始共享，请重新点击共享并完成系统授权。"
                                // A stop the user asked for keeps whatever feedback is already
                                // shown.
                                ShareState.STOPPING -> snapshot.feedback
                                else -> "屏幕共享已停止；如需继续，请重新发起并完成系统授权。"
                            },
                        )
                        return@dispatch
                    }
                    if (!authorizedMedia()) return@dispatch
                    if (screenShare.accept(intentId, event)) {
                        snapshot = snapshot.copy(shareState = screenShare.state)
                        // The start deadline is cancelled only once the share is really running.
                        if (event == ShareEvent.STARTED &&
                            screenShare.state in setOf(ShareState.ACTIVE, ShareState.RECONNECTING)
                        ) cancelShareDeadline()
                    }
                }
            }
        } catch (_: Exception) {
            // A synchronous start failure is handled under code -1308.
            handleMediaError(-1308)
        }
    }

    fun stopSharing() {
        val activeMedia = media ?: return
        // A false result means there was no share to stop.
        if (exitRequested || !screenShare.stop()) return
        snapshot = snapshot.copy(shareState = screenShare.state)
        armShareDeadline(true)
        try {
            activeMedia.stopSharing()
        } catch (_: Exception) {
            if (media === activeMedia) {
                rememberExit("屏幕共享停止状态无法确认，正在退出会议。")
                screenShare.stopUnconfirmed()
                snapshot = snapshot.copy(shareState = screenShare.state)
                // The share's stop is unconfirmed, so the meeting is left with the share marked as
                // lost.
                requestExit(shareLost = true)
            }
        }
    }

    fun foreground(value: Boolean) {
        foreground = value
        if (!value) {
            cancelLookupPreparation()
        }
        // Going to the background abandons lease-lapse recovery. The phase returns to INPUT only
        // when no media is attached.
        if (!value && leaseLapseRecovery != null) {
            leaseLapseRecovery = null
            automaticJoin = false
            invalidateGrant()
            if (media == null) snapshot = snapshot.copy(phase = MeetingPhase.INPUT, feedback = null)
        }
        if (!value) {
            meetingText?.leave()
            planning?.cancelRoomManagementRefresh()
        }
        if (!value) {
            retireRemoteShares(stopping = true)
            if (!canKeepBackgroundMicrophone()) stopMicrophone()
        } else {
            // The lease counts as lapsed when now() equals expires.
            if (media != null && (!alive() || now() >= expires)) {
                localLeaseLapsed()
                return
            }
            if (value && media != null && lifecycleId != null) {
                wakeRenewal()
                requestMeetingLifecycle(immediate = true)
                return
            }
            // A guest auto-join happens only from PREJOIN and only when no lifecycle operation is
            // running.
            if (isGuestMeeting() && automaticJoin && snapshot.phase == MeetingPhase.PREJOIN && !lifecycleBusy) join()
        }
    }

    fun pauseMicrophone() {
        // Only an unconfirmed microphone request is stopped on pause.
        if (snapshot.microphone == MicrophoneState.REQUESTED_UNVERIFIED && !canKeepBackgroundMicrophone()) {
            stopMicrophone()
        }
    }

    private companion object
}
