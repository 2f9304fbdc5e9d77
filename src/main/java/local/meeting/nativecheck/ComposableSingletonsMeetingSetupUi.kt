package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMeetingSetupUi {
  /**
   * One shared lambda instance, so every caller reuses the same object.
   */
  internal val lambda456949086: @Composable ColumnScope.() -> Unit =
    {
      MeetingMicrophoneNote()
    }
}
