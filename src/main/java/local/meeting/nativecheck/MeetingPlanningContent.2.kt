package local.meeting.nativecheck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun MeetingPlanForm(model: MeetingViewModel) {
    // Without planning state the form draws nothing.
    val planning = model.planning ?: return
    val snapshot = planning.snapshot
    val kind = planning.formKind
    val customMode = kind != MeetingPlanFormKind.CUSTOM
    val reservationMode = kind == MeetingPlanFormKind.RESERVATION
    val currentPrincipalId = model.snapshot.principalId
    // Every field is keyed on the principal id and form kind. Switching the account or the kind
    // resets the whole form to its defaults.
    val titleState = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val idState = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val passwordState = remember(currentPrincipalId, kind) { mutableStateOf("") }
    val advancedState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    val organizersState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    val startState = remember(currentPrincipalId, kind) {
        // The default start is 15 minutes ahead for a reservation and one hour ahead otherwise.
        // The default end is two hours ahead.
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + if (reservationMode) 15 * 60 * 1000L else 60 * 60 * 1000L))
    }
    val endState = remember(currentPrincipalId, kind) {
        mutableStateOf(formatPlanTime(System.currentTimeMillis() + 2 * 60 * 60 * 1000L))
    }
    // Reservation length in minutes.
    val durationState = remember(currentPrincipalId, kind) { mutableIntStateOf(60) }
    val advancedSettingsExpandedState = remember(currentPrincipalId, kind) { mutableStateOf(false) }
    val showAdvanced = reservationMode || advancedState.value
    // Holds zero to two entries. Each field is normalized, and fields that end up empty are
    // dropped.
    val parsedOrganizers = listOf(idState.value, passwordState.value)
        .map { normalizeMeetingIdentifier(it) }
        .filter { it.isNotEmpty() }
    // When no schedule is shown, start is 0L, not null. parsePlanTime can return null, and a null
    // start blocks creation.
    val start = if (showAdvanced) parsePlanTime(startState.value) else 0L
    // In reservation mode the end is derived rather than picked: start plus the duration in
    // milliseconds. For example, 60 minutes gives start + 3,600,000. A null start stays null,
    // which keeps the create button disabled.
    val end = if (reservationMode) {
        start?.plus(durationState.intValue * 60_000L)
    } else if (showAdvanced) {
        parsePlanTime(endState.value)
    } else {
        0L
    }
    // The six-digit check runs only when kind is not CUSTOM, and it takes priority over
    // meetingPlanValidation. Empty fields were already filtered out, so only partly typed accounts
    // trigger this message.
    val validation = if (customMode && parsedOrganizers.any { it.length != 6 }) {
        "请输入完整的六位账号。"
    } else {
        meetingPlanValidation(
            currentPrincipalId = currentPrincipalId ?: "",
            title = titleState.value.trim(),
            organizers = parsedOrganizers,
            advanced = showAdvanced,
            startAt = start,
            endAt = end,
        )
    }
    // Creation needs all of these: no validation message, both times parsed, and a
    // MeetingPlanOperation that passes valid(). A null principal id is sent as an empty string.
    val canContinue = validation == null &&
        start != null &&
        end != null &&
        MeetingPlanOperation(
            principalId = currentPrincipalId ?: "",
            createdBy = "form",
            title = titleState.value.trim(),
            organizerPrincipalIds = parsedOrganizers,
            startAt = start,
            endAt = end,
            advanced = organizersState.value,
        ).valid()
    val title = when (kind) {
        MeetingPlanFormKind.IMMEDIATE -> "立即开会"
        MeetingPlanFormKind.RESERVATION -> "预约会议"
        MeetingPlanFormKind.CUSTOM -> "创建会议"
    }
    val accountInput = if (customMode) {
        KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number)
    } else {
        KeyboardOptions.Default
    }
    MeetingSetupPage(
        title,
        { if (!snapshot.busy) model.back() },
        {
            // Before creation the button creates the meeting. Once snapshot.created is set, it
            // enters the meeting instead.
            if (snapshot.created == null) {
                Button(
                    onClick = {
                        model.planCreate(
                            MeetingPlanDraft(
                                title = titleState.value.trim(),
                                organizerPrincipalIds = parsedOrganizers,
                                advanced = organizersState.value,
                                startAt = start,
                                endAt = end,
                            ),
                        )
                    },
                    enabled = canContinue && !snapshot.busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    if (snapshot.busy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Text(title, fontWeight = FontWeight.SemiBold)
                    }
                }
            } else {
                Button(onClick = { model.enterCreated() }, modifier = Modifier.fillMaxWidth()) {
                    Text("进入会议")
                }
            }
        },
        if (snapshot.created != null) 40 else 16,
        titleWeight = if (snapshot.created != null) FontWeight.Medium else FontWeight.SemiBold,
        headerColor = if (snapshot.created != null) Ui.line.copy(alpha = 0.6f) else Color(0xFFF3F4F6),
        sectionSpacing = if (snapshot.created != null) 10 else 12,
        contentSpacing = if (snapshot.created != null) 12 else 8,
        bottomPadding = if (snapshot.created == null) 12 else 16,
    ) {
        MeetingSetupSection(if (snapshot.created != null) "新会议已创建" else "基础信息") {
            MeetingSetupValueRow(
                icon = Icons.Rounded.Groups,
                title = "会议标题",
                subtitle = titleState.value.ifBlank { "未填写" },
                onClick = {},
                modifier = Modifier.disabledCapture(),
                content = {
                    OutlinedTextField(
                        value = titleState.value,
                        onValueChange = { titleState.value = it.take(80) },
                        placeholder = { Text("可空，进入后显示会议号") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Next),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                    )
                },
            )
            MeetingSetupValueRow(
                icon = Icons.Rounded.Edit,
                title = "附加主持账号",
                subtitle = if (customMode) "可选；自己或已存储账号都会在创建时去重" else "固定添加并锁定当前登录账号",
                onClick = {},
                modifier = Modifier.disabledCapture(),
                content = {
                    Column(
                        modifier = Modifier.fillMaxWidth().clickable(enabled = customMode) {
                            // Tapping the account area flips organizersState, which is sent as
                            // advanced in the draft. The toggle only works when customMode is
                            // true.
                            organizersState.value = !organizersState.value
                        },
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        listOf(idState, passwordState).forEachIndexed { index, state ->
                            OutlinedTextField(
                                value = state.value,
                                onValueChange = { state.value = accountInput(customMode, it) },
                                label = { Text("账号 ${index + 1}") },
                                placeholder = { Text(if (customMode) "输入六位账号" else "这台电脑登录主体无需填写") },
                                singleLine = true,
                                enabled = customMode,
                                keyboardOptions = accountInput,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(8.dp),
                            )
                        }
                    }
                },
            )
            if (!reservationMode) {
                MeetingSetupSwitchRow(
                    icon = Icons.Rounded.Schedule,
                    title = "设置计划时间",
                    subtitle = "默认立即开始，配置后计划页每分钟自动同步",
                    checked = advancedState.value,
                    onCheckedChange = {
                        advancedState.value = it
                        if (!it) advancedSettingsExpandedState.value = false
                    },
                )
            }
            if (showAdvanced) {
                // Duration is shown in hours as a decimal: 60 minutes shows as 1.0 and 90 shows as
                // 1.5.
                val planningSummary = if (reservationMode) {
                    "${meetingPlanningDateTime(start)} · ${durationState.intValue / 60.0} 小时"
                } else {
                    "${meetingPlanningDateTime(start)} · ${meetingPlanningDateTime(end)}"
                }
                MeetingSetupValueRow(
                    icon = Icons.Rounded.Schedule,
                    title = "计划设置",
                    subtitle = planningSummary,
                    onClick = { advancedSettingsExpandedState.value = false },
                    trailing = {
                        AssistChip(
                            onClick = { advancedSettingsExpandedState.value = !advancedSettingsExpandedState.value },
                            label = { Text(if (advancedSettingsExpandedState.value) "收起" else "配置") },
                            leadingIcon = {
                                Icon(
                                    if (advancedSettingsExpandedState.value) {
                                        Icons.Rounded.KeyboardArrowUp
                                    } else {
                                        Icons.Rounded.KeyboardArrowDown
                                    },
                                    null,
                                    Modifier.size(16.dp),
                                )
                            },
                        )
                    },
                    content = {
                        val startPicker = rememberMeetingDateTimePicker(value = start, lowerBound = System.currentTimeMillis()) {
                            startState.value = formatPlanTime(it)
                            // Keeps the end after the start. If the end is not later than the new
                            // start, it moves to start plus one hour. An end that is missing or
                            // will not parse counts as 0, so it is always moved. Reservations skip
                            // this because their end is derived.
                            if (!reservationMode && (parsePlanTime(endState.value) ?: 0L) <= it) {
                                endState.value = formatPlanTime(it + 60 * 60 * 1000L)
                            }
                        }
                        val endPicker = rememberMeetingDateTimePicker(value = end, lowerBound = (start ?: System.currentTimeMillis()) + 60_000L) {
                            endState.value = formatPlanTime(it)
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.fillMaxWidth().clickable(enabled = false, onClick = {}),
                        ) {
                            if (reservationMode) {
                                MeetingSetupCompactRow(
                                    "开始时间 ${meetingPlanningDateTime(start)}",
                                    onClick = startPicker,
                                )
                                MeetingSetupCompactRow(
                                    "会议时长 ${meetingDurationLabel(durationState.intValue)}",
                                    onClick = { advancedSettingsExpandedState.value = true },
                                )
                            } else {
                                MeetingSetupCompactRow(
                                    "开始时间 ${meetingPlanningDateTime(start)}",
                                    onClick = startPicker,
                                )
                                MeetingSetupCompactRow(
                                    "结束时间 ${meetingPlanningDateTime(end)}",
                                    onClick = endPicker,
                                )
                            }
                        }
                    },
                )
            }
        }
        if (validation != null) {
            Text(validation, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
    // In reservation mode this one flag drives both the chip and this sheet. Expanding with the
    // chip also opens the duration sheet.
    if (advancedSettingsExpandedState.value && reservationMode) {
        UiSheet(
            "会议时长",
            { advancedSettingsExpandedState.value = false },
        ) {
            Text(
                text = meetingDurationLabel(durationState.intValue),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Button(
                onClick = { advancedSettingsExpandedState.value = false },
                enabled = !snapshot.busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("完成")
            }
        }
    }
}

// In account mode only ASCII digits are kept, at most six.
private fun accountInput(customMode: Boolean, rawValue: String) =
    if (customMode) {
        // The value is normalized first, then only ASCII digits are kept, at most six. For
        // example, "12a34567" becomes "123456".
        normalizeMeetingIdentifier(rawValue).filter { it in '0'..'9' }.take(6)
    } else {
        // Outside account mode, input passes through unchanged.
        rawValue
    }
