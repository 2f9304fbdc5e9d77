/*
 * Renders a read-only date-time row that shows the given text and, when tapped while enabled, asks
 * a per-owner picker controller to open with the current value. A choice flows back through the
 * change callback, and an invalid pick sets an error shown under the row. The controller, focus
 * flag and error are remembered per ownerKey, so a new key starts with fresh state. A disposable
 * effect keeps the controller's enabled flag in step with the parameter, and disables and
 * dismisses it when it is replaced or leaves composition.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun MeetingDateTimeField(
    label: String,
    tag: String,
    value: String,
    enabled: Boolean,
    ownerKey: Any,
    change: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on ownerKey, so a new key builds a new controller; the effect below then disposes the
    // old one, because its keys change.
    val pickerController = remember(ownerKey) { OwnedMeetingTimePicker() }
    var focused by remember(ownerKey) { mutableStateOf(false) }
    var pickerError by remember(ownerKey) { mutableStateOf<String?>(null) }
    // The selected callback is captured when the picker opens, so reading through this state makes
    // it call the newest change lambda even if the caller recomposed with a different one
    // meanwhile.
    val latestOnChange by rememberUpdatedState(change)
    // This restarts whenever enabled flips; the previous run's onDispose disables and dismisses
    // first, so turning enabled off closes an open picker.
    DisposableEffect(pickerController, enabled) {
        pickerController.enabled = enabled
        onDispose {
            pickerController.enabled = false
            pickerController.dismiss()
        }
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Label(label, size = 14, line = 21)
        // Each tap clears any earlier error before opening the picker, so a stale message never
        // survives a new attempt.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .onFocusChanged { focused = it.isFocused }
                .nativeFieldSurface(focused, enabled)
                .testTag(tag)
                .semantics(mergeDescendants = true) {
                    // Merged semantics let a screen reader announce label, value and action as one
                    // button.
                    contentDescription = "$label，$value，选择日期和时间"
                }
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = {
                        pickerError = null
                        pickerController.open(
                            context = context,
                            value = value,
                            selected = { latestOnChange(it) },
                            invalid = {
                                pickerError = "所选时间在当前时区不可用，请重新选择。"
                            },
                        )
                    },
                )
                .padding(horizontal = 14.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the value all spare width, keeping the action text and chevron at
            // the end; text dims when disabled.
            Label(value, Modifier.weight(1f), size = 16, line = 24, color = if (enabled) Ui.ink else Ui.sub)
            Label("选择", size = 13, line = 20, color = if (enabled) Ui.blue else Ui.sub)
            UiIcon("chevron_right", Ui.sub, Modifier.size(16.dp))
        }
        // The polite live region makes a screen reader announce the error without interrupting
        // current speech.
        pickerError?.let { message ->
            Label(
                message,
                Modifier
                    .testTag("${tag}_error")
                    .semantics { liveRegion = LiveRegionMode.Polite },
                size = 13,
                line = 20,
                color = Ui.red,
            )
        }
    }
}
