/*
 * Renders the screens shown before a session exists: account login, guest meeting-number entry,
 * login restoration, the guest lobby and the terms page. Each public screen keeps only local input
 * state. It draws whatever snapshot the caller passes in and reports user intent through
 * callbacks, so login and joining happen outside these functions. Typed input is reduced to digits
 * and cut to a fixed length as it arrives, and each submit button turns on only at that exact
 * length while the snapshot is not busy. Every screen sits inside the private EntryPage scaffold,
 * which applies insets, keyboard padding, scrolling and a width cap.
 */
package local.meeting.nativecheck

import android.content.ClipData
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The account draft and the copied flag are held with remember, so they survive recomposition but
 * reset when the screen leaves composition. The snapshot alone decides the error text and the busy
 * lock.
 */
@Composable
fun AccountEntryScreen(
    snapshot: AuthenticationSnapshot,
    onLogin: (String) -> Unit,
    onGuest: () -> Unit,
) {
    var account by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // An explicit error wins over sessionExpired. The expiry message appears only when error is
    // null, and when neither is set, error stays null and no error label is drawn.
    val error = when (snapshot.error) {
        AuthenticationError.DENIED -> "无法登录，请核对账号或联系管理员。"
        AuthenticationError.UNAVAILABLE -> "暂时无法连接，请稍后再试。"
        AuthenticationError.RECOVERY_REQUIRED -> "请重新输入账号。"
        null -> if (snapshot.sessionExpired) "登录已失效，请重新输入账号。" else null
    }
    EntryPage {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Ui.blue), contentAlignment = Alignment.Center) {
                UiIcon("video", Color.White, Modifier.size(23.dp))
            }
            Label("企业会议", size = 18, line = 26, bold = true)
        }
        Spacer(Modifier.height(44.dp))
        Label("每一次沟通，\n从这里开始。", size = 36, line = 46, weight = FontWeight.Bold, modifier = Modifier.semantics { heading() })
        Label("会议、消息与协作，随时连接。", size = 16, line = 24, color = Ui.sub, modifier = Modifier.padding(top = 14.dp))
        // The guest card stops responding while snapshot.busy is true, so a guest join cannot
        // start while a login is in flight.
        UiCard(Modifier.padding(top = 24.dp).testTag("login_guest").clickable(enabled = !snapshot.busy, role = Role.Button, onClick = onGuest), 20, 18) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Ui.tint), contentAlignment = Alignment.Center) { UiIcon("video", Ui.blue, Modifier.size(23.dp)) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Label("无需登录 加入会议", size = 15, line = 21, weight = FontWeight.Bold)
                    Label("输入会议号，直接加入已开启的会议。", size = 12, line = 19, color = Ui.sub)
                }
                UiIcon("chevron", Ui.sub, Modifier.size(18.dp))
            }
        }
        UiCard(Modifier.padding(top = 16.dp), 20, 18) {
            Label("账号登录", size = 20, line = 28, bold = true, modifier = Modifier.testTag("login_title").semantics { heading() })
            Label("同一账号仅支持一台设备在线，新设备登录后旧设备将退出。", size = 12, line = 19, color = Ui.sub)
            // Non-digits are filtered out before truncation, so they never use up the
            // six-character budget. For example, "12a34-5678" filters to "12345678" and take(6)
            // gives "123456".
            AuthField("输入管理员分配的 6 位数字账号", "请输入 6 位数字账号", "login_account", account, onChange = { account = it.filter { c -> c in '0'..'9' }.take(6) }, enabled = !snapshot.busy)
            error?.let { Label(it, size = 13, line = 20, color = Ui.red, modifier = Modifier.testTag("auth_error")) }
            // Submit needs exactly six digits and a non-busy snapshot. Focus is cleared before
            // onLogin runs so the keyboard closes first. While busy, the label switches to the
            // in-progress text.
            UiButton(if (snapshot.busy) "正在登录…" else "登录", tag = "login_submit", enabled = account.length == 6 && !snapshot.busy, fontSize = 15, height = 54, onClick = {
                focus.clearFocus()
                onLogin(account)
            })
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Label("无需密码 · 账号由运营方分配", size = 12, line = 19, color = Ui.sub)
            }
        }
        Column(Modifier.fillMaxWidth().padding(top = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Label("任何个人或团队均可申请账号", size = 13, line = 20, color = Ui.sub)
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .testTag("login_copy_operator_qq")
                    .clickable(
                        role = Role.Button,
                        onClickLabel = "复制 QQ 号",
                    ) {
                        // setClipEntry suspends, so it runs in the composition-scoped coroutine.
                        // copied is set only after the write returns, so a write that throws
                        // leaves the label unchanged.
                        scope.launch {
                            clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("QQ", OperatorQq)))
                            copied = true
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
            ) {
                Label("联系运营方申请账号", size = 14, line = 21, color = Ui.blue)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label("QQ：$OperatorQq", size = 12, line = 19, color = Ui.blue)
                    // Once copied is true, nothing on this screen sets it back, so the check icon
                    // and the "copied" label stay until the screen leaves composition.
                    UiIcon(if (copied) "check" else "document", modifier = Modifier.size(14.dp))
                    if (copied) Label("已复制", size = 12, line = 19, color = Ui.blue)
                }
            }
        }
    }
}

/**
 * System back calls onBack, the same callback the header's back action receives, so both paths
 * leave the screen the same way.
 */
@Composable
fun GuestEntryScreen(
    state: GuestMeetingSnapshot,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    var code by remember { mutableStateOf("") }
    val focus = LocalFocusManager.current
    BackHandler(onBack = onBack)
    EntryPage("加入会议", onBack) {
        UiCard(Modifier, 20, 18) {
            // The meeting number uses the same digit filter, capped at nine. For example, "123 456
            // 789" becomes "123456789". The field is locked while the snapshot is busy.
            AuthField("会议号", "请输入 9 位数字会议号", "guest_meeting_number", code, enabled = !state.busy, onChange = { code = it.filter { c -> c in '0'..'9' }.take(9) })
            Label("请向主持人获取会议号。开启等候室的会议需要主持人批准。", size = 13, line = 20, color = Ui.sub)
        }
        // A non-null notice is shown in red below the card. A null notice draws nothing.
        state.notice?.let { Label(it, size = 14, line = 21, color = Ui.red, modifier = Modifier.padding(top = 14.dp)) }
        // The button enables only at exactly nine digits and a non-busy state. Focus is cleared
        // before onSubmit so the keyboard closes first.
        UiButton(if (state.busy) "正在连接…" else "加入会议", tag = "guest_submit", enabled = code.length == 9 && !state.busy, modifier = Modifier.padding(top = 18.dp), fontSize = 15, height = 54) {
            focus.clearFocus()
            onSubmit(code)
        }
    }
}

/**
 * There are two visual states. Any status other than RETRY shows a progress title with an empty
 * body and no buttons. RETRY shows the failure text plus retry, switch-account and guest actions.
 */
@Composable
fun AccountRestorationScreen(
    status: AccountRestoration,
    retry: () -> Unit,
    anotherAccount: () -> Unit,
    guest: () -> Unit,
) {
    EntryPage {
        UiEmpty(if (status == AccountRestoration.RETRY) "暂时无法连接" else "正在恢复登录…", if (status == AccountRestoration.RETRY) "请重试恢复登录。" else "", "refresh")
        if (status == AccountRestoration.RETRY) {
            UiButton("重试", tag = "restore_retry", fontSize = 15, height = 54, onClick = retry)
            UiButton("使用其他账号", "restore_another", modifier = Modifier.padding(top = 12.dp), secondary = true, onClick = anotherAccount)
            UiButton("无需登录，加入会议", "restore_guest", modifier = Modifier.padding(top = 12.dp), secondary = true, onClick = guest)
        }
    }
}

/**
 * state.waiting takes priority for the title, message, icon and button label. When not waiting,
 * the message tells apart an active connection (connecting or busy) from an idle, interrupted one.
 */
@Composable
fun GuestLobbyScreen(
    state: GuestMeetingSnapshot,
    connecting: Boolean,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    // System back calls onExit, the same as the cancel button. Cancel is never disabled, so the
    // lobby can always be left even while connecting.
    BackHandler(onBack = onExit)
    EntryPage {
        UiEmpty(
            if (state.waiting) "等待主持人批准" else "访客入会",
            if (state.waiting) "主持人批准后将自动进入会议。" else if (connecting || state.busy) "正在连接会议…" else "连接中断后可重试加入。",
            if (state.waiting) "history" else "video",
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // meetingId may be null. orEmpty then leaves only the prefix text rather than printing
            // "null".
            Label("会议号 ${state.meetingId.orEmpty()}", size = 17, line = 24, bold = true, modifier = Modifier.testTag("guest_lobby_number"))
        }
        state.notice?.let { Label(it, size = 14, line = 21, color = Ui.red, modifier = Modifier.padding(top = 14.dp)) }
        // connecting and state.busy are separate flags, and retry enables only when both are
        // false.
        UiButton(if (state.waiting) "刷新准入状态" else "重试加入", tag = "guest_lobby_retry", enabled = !connecting && !state.busy, modifier = Modifier.padding(top = 18.dp), fontSize = 15, height = 54, onClick = onRetry)
        UiButton("取消加入", tag = "guest_lobby_cancel", modifier = Modifier.padding(top = 12.dp), secondary = true, onClick = onExit)
    }
}

/**
 * The header is drawn only when title is non-null, and onBack is passed through as given, which
 * may be null. Callers that omit both get a bare scrolling page.
 */
@Composable
private fun EntryPage(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // safeDrawing insets are applied first and imePadding after, so the column shrinks when the
    // keyboard opens instead of being covered by it.
    Column(Modifier.fillMaxSize().background(Ui.bg).windowInsetsPadding(WindowInsets.safeDrawing).imePadding(), verticalArrangement = Arrangement.Top) {
        title?.let { UiHeader(it, onBack = onBack) }
        // 页面内容（含底部按钮）整体可滚动。
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            // The content column is capped at 480dp. On wider windows, the Box's TopCenter
            // alignment centres it horizontally.
            Column(
                Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(horizontal = 26.dp, vertical = 22.dp),
                verticalArrangement = Arrangement.Top,
                content = content,
            )
        }
    }
}

/**
 * Apart from the operator line, the content is fixed text. System back and the header's back
 * action both call onBack.
 */
@Composable
fun AndroidTermsScreen(
    policy: PrivacyPolicy,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    EntryPage("服务说明", onBack) {
        UiCard {
            Label("用户协议", weight = FontWeight.Bold)
            Label("使用本服务即表示您同意遵守账号和会议使用规范。您应妥善保管账号，对账号下的行为负责；不得从事违法、侵权、攻击或干扰服务的行为。", color = Ui.sub, modifier = Modifier.padding(top = 6.dp))
        }
        UiCard(Modifier.padding(top = 14.dp)) {
            Label("会议和沟通", weight = FontWeight.Bold)
            Label("文本、语音、视频、屏幕或文件仅在发起方主动授权并在会议中提交时传输。平台展示并转发消息或媒体内容，但不生成内容，也不对用户提交内容的真实性、合法性、准确性、完整性或可用性作出承诺；相关内容由提交用户负责。", color = Ui.sub, modifier = Modifier.padding(top = 6.dp))
            Label("本应用内容审核", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("在常驻会议和公开消息的入口提供举报能力；平台处理举报、删除或屏蔽违规内容以及阻止滥用用户。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("权限与个人信息", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("相机、麦克风、照片、通知、网络和分享借助权限只在用户触发相关功能后使用。本服务不访问联系人或精确地理位置，也不上传手机通信录。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("设备号与内容", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("“我的”页仅显示运行环境标识，不作为业务标识、账号或追踪凭证；它不收集 IMEI、IMSI、MAC 地址或其他硬件标识符。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("加入会议记录仅用于创建访客名称、恢复网络重连凭证；通知设置仅用于提供通知功能。屏幕内容与屏幕内容分享、摄像头或麦克风内容、文件和运行诊断数据，依次只会在用户共享画面、开启设备或选择文件时传输并转发给当前会议参与方。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("第三方", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("平台为会议功能将数据提供给服务运营方和接受其服务的第三方。服务不进行广告归因，不向数据经纪人出售或分享用户信息，也不进行 Cookie 或像素追踪。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("保留", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("账号与会议记录保留至注销或负责人提供删除，消息和文件记录保留 12 个月，日志保留 90 天。在内部调查、法律义务或安全防护要求时，部分记录可能较短时间保留。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("注销", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
            Label("在“我的”中提交注销申请，平台将持申请人操作或收集证据祥锁定会议和消息历史，超过 12 个月未登录将注销账号。注销申请资料将结项后不超过 7 年。", color = Ui.sub, modifier = Modifier.padding(top = 8.dp))
        }
        UiCard(Modifier.padding(top = 14.dp)) {
            Label("隐私和账号注销", bold = true)
            Label("个人信息的处理、权限和保存规则请查阅隐私政策。若需注销账号，可在“我的”中提交申请，由运营方核验后处理。", color = Ui.sub)
            // The operator and contact line appears only when policy.configured is true. Otherwise
            // the card ends with the general text.
            if (policy.configured) {
                Label("运营方：${policy.operator} · 联系邮箱：${policy.contact}", color = Ui.sub)
            }
        }
    }
}

/**
 * The same constant feeds both the displayed number and the clipboard text in AccountEntryScreen,
 * so the two cannot drift apart.
 */
private const val OperatorQq = "123456789"
