/*
 * Classifies integer error codes into a MediaFailureScope and chooses user-facing text for a
 * subset of room-entry codes.
 */
package local.meeting.nativecheck

object MeetingFailurePolicy {
    /**
     * scope maps this value to ROOM.
     */
    const val TRTC_ENTRY_FAILED = -3_301

    /**
     * Any code not listed, including every positive value, falls through to UNKNOWN.
     */
    fun scope(code: Int): MediaFailureScope = when (code) {
        -100_018, -100_013, -100_006 -> MediaFailureScope.ROOM
        -3_320 -> MediaFailureScope.ROOM
        -7_001, -102_016 -> MediaFailureScope.SCREEN
        -1_317, -80_001, -1_319 -> MediaFailureScope.MICROPHONE
        -102_015, -1_305, -1_303 -> MediaFailureScope.SCREEN
        -1_304 -> MediaFailureScope.MICROPHONE
        -1_309, -1_308 -> MediaFailureScope.SCREEN
        -1_306, -1_302 -> MediaFailureScope.MICROPHONE
        -3_340, -3_319, -3_301, -3_318, -3_317, -3_316 -> MediaFailureScope.ROOM
        -1_321, -1_322 -> MediaFailureScope.PLAYBACK
        -1_323 -> MediaFailureScope.PLAYBACK
        -1_320 -> MediaFailureScope.UNSAFE_CAPTURE_STOP
        -3_307, -3_308 -> MediaFailureScope.ROOM
        -80_002 -> MediaFailureScope.ROOM
        else -> MediaFailureScope.UNKNOWN
    }

    /**
     * Returns null for codes without dedicated text, so callers need their own fallback. Any text
     * returned embeds the code.
     */
    fun serviceEntryFailureMessage(code: Int): String? = when (code) {
        -3_308, -3_307 ->
            "连接会议超时，请检查网络后重新加入（错误码 $code）。"
        -100_018, -100_006, -3_320 ->
            "会议音视频授权校验失败，请重新加入。若仍失败，请联系运营方（错误码 $code）。"
        -100_013 ->
            "会议音视频服务暂不可用，请联系运营方（错误码 $code）。"
        else -> null
    }
}
