package local.meeting.nativecheck

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each val lives in an object, so every caller shares the same single lambda instance.
 */
internal object `ComposableSingletons$ChatTimelineKt` {
  internal val `lambda$-1683656439`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(1.dp))
  }
}
