package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$MeetingSetupUiKt` {
    /**
     * Lets MeetingMicrophoneNote be passed where ColumnScope content is expected. The scope itself
     * is ignored.
     */
    internal val `lambda$456949086`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        456949086, false,
        @Composable { _: ColumnScope ->
            MeetingMicrophoneNote()
        }) as Function3<ColumnScope, Composer, Int, Unit>
}
