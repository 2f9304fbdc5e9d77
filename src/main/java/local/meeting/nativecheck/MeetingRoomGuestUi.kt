/*
 * Renders the in-meeting guest-admission controls, the guest lists and a sheet for reporting a
 * room member, all in Compose. RoomGuestControls keeps the settings, busy and message state, and
 * each of its actions goes through shared helpers in a coroutine. While busy is true, every button
 * that changes guest settings is disabled. RoomReportSheet is a one-way flow: edit, confirm,
 * submit, and finally done, with retry possible only for the report already built. The guest-id
 * check here decides whether a member is labelled as a guest or as an account.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * A guest id is "guest_" followed by exactly 22 more characters, for 28 in total; other lengths
 * with the same prefix count as accounts.
 */
fun isMeetingGuestId(id: String) = id.startsWith("guest_") && id.length == 28

/**
 * Guests get the label "访客" plus the last four characters of the id, so a 28-character guest id
 * ending in "a1b2" shows as "访客 a1b2"; every other id goes to accountLabel.
 */
@Composable
fun roomMemberLabel(id: String) =
    if (isMeetingGuestId(id)) "访客 ${id.takeLast(4)}" else accountLabel(id)

// Skips when a load is already running; otherwise reads off the main thread and reports failure.
internal suspend fun roomGuestControlsLoad(
    busy: MutableState<Boolean>,
    settings: MutableState<GuestMeetingSettings?>,
    message: MutableState<String>,
    load: () -> GuestMeetingSettings?,
    failed: String,
) {
    // The busy flag is both the re-entry guard and the UI's disabled state, so an overlapping call
    // returns without touching settings or message.
    if (busy.value) return
    busy.value = true
    try {
        val latest = withContext(Dispatchers.IO) { load() }
        // A null load keeps the previous settings on screen and only sets the failure text; a
        // successful load clears any earlier message.
        if (latest != null) {
            settings.value = latest
            message.value = ""
        } else {
            message.value = failed
        }
    } finally {
        busy.value = false
    }
}

@Composable
fun RoomGuestControls(client: GuestMeetingClient, meetingId: String) {
    val scope = rememberCoroutineScope()
    // These three states are keyed on client and meetingId, so switching meetings starts from
    // empty settings rather than showing the previous meeting's guests.
    val busy = remember(client, meetingId) { mutableStateOf(false) }
    val settings = remember(client, meetingId) { mutableStateOf<GuestMeetingSettings?>(null) }
    val message = remember(client, meetingId) { mutableStateOf("") }

    // Polls every three seconds for as long as this composable stays composed with the same keys;
    // a key change cancels the loop and starts a new one.
    LaunchedEffect(client, meetingId) {
        while (true) {
            refreshRoomGuests(client, meetingId, busy, settings, message)
            delay(3_000)
        }
    }
    UiCard(gap = 8) {
        val current = settings.value
        if (current == null) {
            Label("访客准入", size = 16, line = 24, weight = FontWeight.SemiBold)
            // The loading hint appears only before the first settings arrive and while no error
            // text is shown, so an error replaces it.
            if (busy.value && message.value.isEmpty()) {
                Label("正在加载访客设置…", size = 13, color = Ui.sub)
            }
        } else {
            RoomSettingToggle(
                "允许访客加入",
                current.enabled,
                !busy.value,
                "room_guests_enabled",
            ) { value ->
                scope.launch { setRoomGuestsEnabled(client, meetingId, value, busy, settings, message) }
            }
            Label("开启后，持有会议号的访客可加入。开启等候室时需经主持人批准。", size = 13, color = Ui.sub)
        }
        // An error gets a polite live region so screen readers announce it, plus a manual refresh
        // that is disabled while another request is running.
        if (message.value.isNotEmpty()) {
            Label(
                message.value,
                Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                size = 13,
                line = 20,
                color = Ui.red,
            )
            UiButton(
                "刷新访客设置",
                enabled = !busy.value,
                secondary = true,
                tag = "room_guests_refresh",
            ) {
                scope.launch {
                    refreshRoomGuests(client, meetingId, busy, settings, message)
                }
            }
        }
    }
    // Guests whose status is neither "WAITING" nor "ADMITTED" appear in neither group.
    val guests = settings.value?.guests.orEmpty()
    RoomGuestGroup(
        "等候中的访客",
        guests.filter { it.status == "WAITING" },
        !busy.value,
        true,
    ) { id, admit -> scope.launch { decideGuest(client, meetingId, id, admit, busy, settings, message) } }
    RoomGuestGroup(
        "已准入的访客",
        guests.filter { it.status == "ADMITTED" },
        !busy.value,
        false,
    ) { id, admit -> scope.launch { decideGuest(client, meetingId, id, admit, busy, settings, message) } }
}

@Composable
private fun RoomGuestGroup(
    title: String,
    list: List<GuestMeetingParticipant>,
    enabled: Boolean,
    waiting: Boolean,
    decide: (String, Boolean) -> Unit,
) {
    // An empty list draws no card at all, not even the title.
    if (list.isEmpty()) return
    UiCard(gap = 12) {
        Label(title, size = 16, line = 24, weight = FontWeight.SemiBold)
        list.forEach { participant ->
            key(participant.id) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Label(
                        roomMemberLabel(participant.id),
                        Modifier.weight(1f),
                        size = 14,
                    )
                    // Waiting guests get approve and reject buttons, while admitted guests get
                    // only a remove button; reject and remove both pass false to decide.
                    if (waiting) {
                        // Fixed 69dp boxes keep the buttons lined up in columns from row to row
                        // whatever the label length.
                        Box(Modifier.width(69.dp)) {
                            UiButton(
                                "批准",
                                enabled = enabled,
                                fontSize = 13,
                                tag = "room_guest_allow_${participant.id}",
                            ) { decide(participant.id, true) }
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    Box(Modifier.width(69.dp)) {
                        UiButton(
                            if (waiting) "拒绝" else "移出",
                            enabled = enabled,
                            secondary = true,
                            destructive = true,
                            fontSize = 13,
                            tag = "room_guest_deny_${participant.id}",
                        ) { decide(participant.id, false) }
                    }
                }
            }
        }
    }
}

@Composable
fun RoomSettingToggle(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    change: (Boolean) -> Unit,
) {
    // The whole row is one switch-role toggleable with a 48dp minimum height, so tapping the label
    // also flips it and accessibility reports a single switch.
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag)
            .toggleable(checked, enabled, Role.Switch, onValueChange = change),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(label, Modifier.weight(1f), size = 15, line = 22, weight = FontWeight.Medium)
        // The 46×28 track minus 3dp padding leaves a 40×22 area, so the 22dp thumb moves 18dp
        // between the start and end alignments.
        Box(
            Modifier.size(46.dp, 28.dp)
                .clip(CircleShape)
                .background(if (checked) Ui.blue else Ui.line)
                .padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White))
        }
    }
}

@Composable
fun RoomReportSheet(
    client: GuestMeetingClient,
    meetingId: String,
    target: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // State is keyed on meetingId and target only, so reopening the sheet for another member
    // starts a fresh report.
    val reason = remember(meetingId, target) { mutableStateOf("CONTENT") }
    val detail = remember(meetingId, target) { mutableStateOf("") }
    val payload = remember(meetingId, target) { mutableStateOf<RoomReportPayload?>(null) }
    val submitting = remember(meetingId, target) { mutableStateOf(false) }
    val confirming = remember(meetingId, target) { mutableStateOf(false) }
    val submitted = remember(meetingId, target) { mutableStateOf(false) }
    // The limit counts UTF-8 bytes from encodeToByteArray, not characters: 1,933 CJK characters at
    // 3 bytes each come to 5,799 bytes and pass, and one more fails; a NUL character also blocks
    // submission.
    val canSubmit = detail.value.isNotBlank() &&
        detail.value.encodeToByteArray().size <= 5800 &&
        !detail.value.any { it == '\u0000' }
    // Dismissing the sheet is ignored while a submission is in flight.
    UiSheet("举报不当内容", { if (!submitting.value) onBack() }, true, scrollable = true) {
        if (submitted.value) {
            UiEmpty("举报已收到", "运营方会核查举报。", "shield")
            UiButton("完成", tag = "room_report_done", onClick = onBack)
            return@UiSheet
        }
        UiCard {
            Label("举报对象：${roomMemberLabel(target)}", weight = FontWeight.SemiBold)
            // The reason can be changed only before the first attempt; turning the switch off
            // falls back to "CONTENT".
            if (payload.value == null && !confirming.value) {
                RoomSettingToggle(
                    "骚扰或威胁",
                    reason.value == "HARASSMENT",
                    !submitting.value,
                    "room_report_reason",
                ) { checked -> reason.value = if (checked) "HARASSMENT" else "CONTENT" }
                Label(
                    "举报原因：${if (reason.value == "HARASSMENT") "骚扰或威胁" else "不当内容"}",
                    size = 13,
                    color = Ui.sub,
                )
            }
            Label("具体问题", weight = FontWeight.Medium)
            BasicTextField(
                detail.value,
                { detail.value = it },
                Modifier.fillMaxWidth()
                    .heightIn(min = 100.dp)
                    .nativeFieldSurface(false, true)
                    .testTag("room_report_detail")
                    .padding(12.dp),
                readOnly = payload.value != null || confirming.value || submitting.value,
                textStyle = TextStyle(
                    color = Ui.ink,
                    fontSize = 15.sp,
                    fontFamily = StitchTypography.body,
                ),
                decorationBox = { inner ->
                    if (detail.value.isEmpty()) Label("请描述具体问题", color = Ui.sub)
                    inner()
                },
            )
            Label("运营方会收到举报内容、会议号和举报对象。请勿填写无关的个人信息。", size = 13, color = Ui.sub)
        }
        // A payload that is still held while nothing is submitting and the sheet has not switched
        // to its done view means the last attempt ended unconfirmed.
        if (payload.value != null && !submitting.value) {
            Label("提交结果尚未确认。可以在此页重试原举报。", size = 13, color = Ui.red)
        }
        if (confirming.value) {
            Label("确认将举报内容提交给运营方？", weight = FontWeight.SemiBold)
            UiButton(
                "确认提交",
                enabled = !submitting.value,
                destructive = true,
                tag = "room_report_confirm",
            ) {
                if (!submitting.value) {
                    // A retry reuses the stored payload, with its original reason, trimmed detail
                    // and UUID, and a new UUID is generated only on the first confirmation.
                    val current = payload.value ?: RoomReportPayload(
                        reason.value,
                        detail.value.trim(),
                        UUID.randomUUID().toString(),
                    )
                    // The payload and the submitting flag are set before the coroutine starts, so
                    // the text locks and a second tap is ignored at once.
                    payload.value = current
                    submitting.value = true
                    confirming.value = false
                    scope.launch {
                        submitRoomReport(client, meetingId, target, current, submitted, submitting)
                    }
                }
            }
            UiButton("取消", secondary = true, tag = "room_report_cancel") {
                confirming.value = false
            }
        } else {
            // This button only opens the confirmation step; nothing is sent until "确认提交" is
            // pressed.
            UiButton(
                if (submitting.value) "正在提交…" else if (payload.value != null)
                    "重试原举报" else "提交举报",
                enabled = canSubmit && !submitting.value,
                tag = "room_report_submit",
            ) { confirming.value = true }
        }
    }
}
