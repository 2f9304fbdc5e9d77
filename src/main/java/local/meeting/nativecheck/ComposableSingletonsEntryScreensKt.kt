/*
 * Holds three card bodies as composable lambdas with a ColumnScope receiver, each built once by
 * composableLambdaInstance under a fixed integer key with tracking off and cast to Function3 of
 * scope, Composer and Int. The first lays out an icon, text and chevron row, and the other two
 * stack a bold heading over grey paragraphs.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared card contents used by the entry screens.
internal object `ComposableSingletons$EntryScreensKt` {
    // "Join meeting" card row: icon, title and hint, trailing chevron.
    internal val `lambda$307542821`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        307542821, false,
        @Composable { _: ColumnScope ->
            Row(Modifier, Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                UiIcon("join")
                // weight(1f) gives the text column all the width left after the two icons, so the
                // chevron sits at the row's far end.
                Column(Modifier.weight(1f), Arrangement.spacedBy(3.dp), Alignment.Start) {
                    Label("加入会议", size = 17, line = 23, bold = true)
                    Label("输入会议号，无需登录", size = 14, line = 20, color = Ui.sub)
                }
                // The chevron gets an explicit 16dp size and the Ui.sub tint, while the join icon
                // uses UiIcon's defaults.
                UiIcon("chevron_right", Ui.sub, Modifier.size(16.dp))
            }
        }) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The account and service card emits no container of its own, so its three labels stack inside
     * whatever column the caller supplies.
     */
    internal val `lambda$-38279271`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -38279271, false,
        @Composable { _: ColumnScope ->
            Label("账号与服务范围", bold = true)
            Label("账号由管理员分配。同一账号同时仅支持一台设备在线，新设备登录后原设备会退出。", color = Ui.sub)
            Label("可以创建、加入和预约会议，也可以使用语音、屏幕共享、会中文字、联系人及私聊。网络中断时，请先核对操作结果再重试。", color = Ui.sub)
        }) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The guest and meeting management card follows the same bold heading plus two grey paragraphs
     * pattern as the account card.
     */
    internal val `lambda$1913149328`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1913149328, false,
        @Composable { _: ColumnScope ->
            Label("访客与会议管理", bold = true)
            Label("主持人可以允许访客凭会议号加入。开启等候室时，须经主持人批准。访客可以参加语音交流、观看和发起屏幕共享，并使用本场会议的举报和屏蔽功能。", color = Ui.sub)
            Label("麦克风默认关闭。开启麦克风或屏幕共享前请确认授权和共享范围。请尊重参会者隐私，录制或保存他人通信内容前应取得必要授权。", color = Ui.sub)
        }) as Function3<ColumnScope, Composer, Int, Unit>
}
