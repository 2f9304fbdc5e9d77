/*
 * Shows a date dialog and then a time dialog, and builds a minute-precision timestamp string from
 * the two choices. It passes the string to selected if parsePlanTime accepts it, otherwise it
 * calls invalid. A generation counter, bumped on every open and dismiss, ties callbacks to the
 * current flow, so callbacks from stale dialogs return early; only one dialog is held at a time.
 * The enabled flag gates opening, showing and every callback.
 */
package local.meeting.nativecheck

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import java.util.Calendar
import java.util.Locale

internal class OwnedMeetingTimePicker {
    var enabled = false
    // Bumped on every dismiss so callbacks from stale dialogs are ignored.
    private var generation = 0L
    private var dialog: Dialog? = null
    fun dismiss() { generation += 1L; val stale = dialog; dialog = null; stale?.dismiss() }
    fun open(context: Context, value: String, selected: (String) -> Unit, invalid: () -> Unit) {
        if (!enabled) return
        dismiss()
        // Starts from the parsed existing value, or from the current time when parsePlanTime
        // returns null.
        val token = ++generation; val initial = Calendar.getInstance().apply { timeInMillis = parsePlanTime(value) ?: System.currentTimeMillis() }
        fun show(next: Dialog) {
            val stale = dialog; dialog = null; stale?.dismiss()
            if (!enabled || token != generation) return
            dialog = next
            // Only the tracked dialog's own dismissal clears it and ends the flow. Dismissing a
            // dialog that has already been replaced leaves the new one and the generation alone.
            next.setOnDismissListener { if (dialog == next) { dialog = null; generation += 1L } }
            next.show()
        }
        val date = DatePickerDialog(context, { _, year, month, day ->
            if (!enabled || token != generation) return@DatePickerDialog
            val time = TimePickerDialog(context, { _, hour, minute ->
                if (!enabled || token != generation) return@TimePickerDialog
                // Calendar months are zero-based, so month 0 becomes "01" here.
                val candidate = String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute)
                // Dismissing first bumps the generation, so no other callback from this flow can
                // act while the result is delivered.
                dismiss()
                if (parsePlanTime(candidate) != null) selected(candidate) else invalid()
            }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), DateFormat.is24HourFormat(context))
            show(time)
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH))
        show(date)
    }
}
