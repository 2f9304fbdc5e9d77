package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Its only lambda renders nothing, so any slot given it stays empty while still taking ColumnScope
 * content.
 */
internal object `ComposableSingletons$MeetingScreenKt` {
    // Empty content for the meeting setup page.
    internal val `lambda$1966008856`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1966008856, false,
        @Composable { _: ColumnScope ->
        }) as Function3<ColumnScope, Composer, Int, Unit>
}
