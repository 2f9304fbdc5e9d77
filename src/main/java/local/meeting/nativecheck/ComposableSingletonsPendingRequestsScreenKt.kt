package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Neither lambda reads anything from its caller. The first draws nothing, and the second draws one
 * fixed bold empty-state title.
 */
internal object `ComposableSingletons$PendingRequestsScreenKt` {
    // Empty content slot.
    internal val `lambda$-1101200681`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1101200681, false,
        @Composable {
        }) as Function2<Composer, Int, Unit>

    // Shown when there are no pending friend requests.
    internal val `lambda$-943532663`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -943532663, false,
        @Composable { _: ColumnScope ->
            Label("暂无好友申请", size = 16, line = 24, bold = true)
        }) as Function3<ColumnScope, Composer, Int, Unit>
}
