/*
 * Renders a contact-request screen from a RequestSnapshot, in one of two layouts chosen by
 * showFixtureContent. The fixture layout adds a test-mode banner, fixed sample people and history
 * cards. The plain layout shows generic text, the selected row's sender and the request id.
 * RequestScreen builds the top bar, header and scrollable body, then passes the snapshot and
 * callbacks to PendingCard, which chooses buttons or a status line from snapshot.phase and
 * snapshot.action. Buttons only call the caller's lambdas, so what is shown changes only when the
 * caller passes a new snapshot. Label and Glyph are the text and icon building blocks used
 * throughout.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import meeting.contacts.RequestAction
import meeting.contacts.RequestPhase
import meeting.contacts.RequestSnapshot

/**
 * These aliases map onto the Ui palette, and several share one value: Surface and SurfaceLow are
 * both Ui.bg, and Secondary, Variant and Outline are all Ui.sub. To make any of them look
 * different, its alias must be pointed at another colour.
 */
private val Primary = Ui.blue
private val Surface = Ui.bg
private val SurfaceLow = Ui.bg
private val SurfaceHighest = Ui.tint
private val Ink = Ui.ink
private val Secondary = Ui.sub
private val Variant = Ui.sub
private val Outline = Ui.sub

/**
 * Wraps BasicText with sizes given as plain integers in sp. A non-null weight overrides bold;
 * otherwise bold picks SemiBold and false picks Normal. includeFontPadding is off, so line alone
 * sets the line spacing. For example, size = 12 and line = 16 draws 12sp text on 16sp lines.
 */
@Composable
fun Label(
    value: String,
    modifier: Modifier = Modifier,
    size: Int = 14,
    line: Int = 20,
    color: Color = Ink,
    bold: Boolean = false,
    weight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Start,
) {
    BasicText(
        value,
        modifier,
        style = TextStyle(
            color = color,
            fontSize = size.sp,
            fontWeight = weight ?: if (bold) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = StitchTypography.body,
            letterSpacing = letterSpacing,
            textAlign = textAlign,
            lineHeight = line.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * localHttpConnected and connecting change wording only while showFixtureContent is true.
 * selectedRow is read only in the plain layout, where PendingCard shows its senderId. Every user
 * action is reported through the callbacks and none changes the snapshot here.
 */
@Composable
fun RequestScreen(
    snapshot: RequestSnapshot,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onTestControls: () -> Unit,
    localHttpConnected: Boolean = false,
    connecting: Boolean = false,
    selectedRow: PendingRequestRow? = null,
    showFixtureContent: Boolean = true,
) {
    // The safeDrawing insets keep the bar and content clear of system bars and display cutouts.
    Column(Modifier.fillMaxSize().background(Surface).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(
            Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 64.dp).padding(start = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 48dp circular box gives the back action a full touch target and a spoken label
            // with the Button role.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack, role = Role.Button)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) { Glyph("back", Ink, Modifier.size(24.dp)) }
            // weight(1f) makes the title take the leftover width, which pushes the fixture avatar
            // badge to the end of the bar.
            Label(
                "好友申请",
                Modifier.weight(1f).padding(start = 12.dp).semantics { heading() },
                size = 20,
                line = 28,
                bold = true,
            )
            if (showFixtureContent) {
                Box(
                    Modifier.padding(end = 8.dp).size(32.dp).clip(CircleShape).background(Primary),
                    contentAlignment = Alignment.Center,
                ) { Glyph("person", Color.White, Modifier.size(18.dp)) }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        // localHttpConnected is checked first, so if it and connecting are both true the banner
        // shows the LOCAL_TEST text.
        if (showFixtureContent) {
            Label(
                when {
                    localHttpConnected -> "LOCAL_TEST HTTP · 示例身份数据"
                    connecting -> "测试模式 · 正在连接"
                    else -> "测试模式 · 示例数据"
                },
                Modifier
                    .testTag("test_mode")
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                size = 12,
                line = 16,
                color = Primary,
                bold = true,
            )
        }
        // Only this column scrolls; the top bar, divider and banner above it stay fixed. The 48dp
        // bottom padding leaves room below the last control.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 48.dp),
        ) {
            if (showFixtureContent) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(SurfaceLow)
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFD0E1FB)),
                            contentAlignment = Alignment.Center,
                        ) { Glyph("add", Secondary, Modifier.size(20.dp)) }
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Label("新联系人申请", size = 16, line = 24, bold = true)
                            // In this branch the subtitle depends only on the phase: COMPLETED
                            // shows the processed text and every other phase shows the
                            // one-pending-request text.
                            Label(
                                if (showFixtureContent) {
                                    if (snapshot.phase == RequestPhase.COMPLETED) "本地示例申请已处理"
                                    else "收到 1 条待处理的公司同事验证"
                                } else if (snapshot.phase == RequestPhase.COMPLETED) "这条申请已处理"
                                else "查看并处理收到的申请",
                                size = 12,
                                line = 16,
                                color = Secondary,
                            )
                        }
                    }
                    Label(
                        "仅展示收到的",
                        Modifier
                            .padding(top = 12.dp)
                            .clip(CircleShape)
                            .background(SurfaceHighest)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        size = 11,
                        line = 14,
                        color = Variant,
                        bold = true,
                    )
                }
            } else {
                Label("收到的申请", size = 16, line = 24, weight = FontWeight.Medium)
                Label("接受后，对方将成为你的联系人。", Modifier.padding(top = 2.dp), size = 13, line = 19, color = Secondary)
            }
            Spacer(Modifier.height(14.dp))
            // selectedRow reaches PendingCard as row and is used only when fixture content is
            // hidden.
            PendingCard(snapshot, onAccept, onReject, onRetry, selectedRow, showFixtureContent)
            if (showFixtureContent) {
                Spacer(Modifier.height(8.dp))
                // The history cards are fixed sample entries. Their status string also decides
                // whether HistoryCard draws the check icon.
                HistoryCard("张经理", "zhang.manager", "昨天", R.drawable.fixture_avatar_02, "已接受")
                Spacer(Modifier.height(8.dp))
                HistoryCard("外部顾问-王晨", "wangchen_ext", "3 天前", R.drawable.fixture_avatar_03, "已拒绝")
                Row(
                    Modifier.fillMaxWidth().padding(top = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(Color(0xFFC2C6D7)))
                    Spacer(Modifier.width(4.dp))
                    Label("已加载全部申请记录", size = 12, line = 16, color = Outline)
                }
                // The footer states where the displayed data comes from, switching on
                // localHttpConnected.
                Label(
                    if (localHttpConnected) "申请状态来自 LOCAL_TEST 服务；姓名头像为示例" else "以上均为本地示例，无真实账号或服务",
                    Modifier.align(Alignment.CenterHorizontally).padding(top = 16.dp),
                    size = 12,
                    line = 16,
                    color = Outline,
                )
            } else {
                // The plain layout shows the snapshot's requestId so the request being acted on
                // can be identified.
                Label(
                    "请求编号：${snapshot.requestId}",
                    Modifier.padding(top = 16.dp),
                    size = 12,
                    line = 16,
                    color = Outline,
                )
            }
            // This control is shown in both layouts and always calls onTestControls. Only its
            // label changes: the test-control text appears when fixtures are shown without an HTTP
            // connection, and the verify-result text appears in every other case.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .heightIn(min = 48.dp)
                    .testTag("fixture_controls")
                    .clickable(onClick = onTestControls, role = Role.Button)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) { Label(if (showFixtureContent && !localHttpConnected) "测试响应控制" else "核实处理结果", size = 12, line = 16, color = Primary) }
        }
    }
}

/**
 * Builds the bordered request card tagged "pending_request_row". It shows a person block, an
 * optional sample message, and then phase-dependent actions. Each status line it shows carries the
 * "row_status" tag and a polite live region.
 */
@Composable
private fun PendingCard(
    snapshot: RequestSnapshot,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onRetry: () -> Unit,
    row: PendingRequestRow?,
    showFixtureContent: Boolean,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("pending_request_row")
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(1.dp, Ui.line.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(17.dp),
    ) {
        // The fixture layout shows a fixed sample sender with the pending dot. The plain layout
        // shows row?.senderId, or a placeholder when row or its senderId is null.
        if (showFixtureContent) {
            PersonRow("李工", "ligong@corp", "10:42", R.drawable.fixture_avatar_01, true)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(Ui.tint),
                    contentAlignment = Alignment.Center,
                ) { Glyph("person", Primary, Modifier.size(20.dp)) }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Label(row?.senderId ?: "发起者信息待核实", size = 16, line = 22, weight = FontWeight.Medium)
                    Label("请求添加你为联系人", Modifier.padding(top = 2.dp), size = 13, line = 20, color = Secondary)
                }
            }
        }
        if (showFixtureContent) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(16.dp)).background(SurfaceLow).padding(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Glyph("chat", Secondary, Modifier.padding(top = 2.dp).size(16.dp))
                Spacer(Modifier.width(4.dp))
                Label("您好，希望添加您为联系人，方便沟通会议事项。", Modifier.weight(1f), color = Variant)
            }
        }
        // PENDING and PROCESSING both draw the two pills, but they are enabled only in PENDING.
        // During PROCESSING the pill matching snapshot.action reads as in progress. For example,
        // PROCESSING with REJECT shows "处理中…" on the reject pill and "接受" on the accept pill, with
        // both disabled.
        when (snapshot.phase) {
            RequestPhase.PENDING, RequestPhase.PROCESSING -> {
                Box(Modifier.fillMaxWidth().padding(vertical = 14.dp).height(1.dp).background(Ui.line))
                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Pill(
                        if (snapshot.phase == RequestPhase.PROCESSING && snapshot.action == RequestAction.REJECT) "处理中…" else "拒绝",
                        "reject",
                        false,
                        snapshot.phase == RequestPhase.PENDING,
                        onReject,
                    )
                    Spacer(Modifier.width(12.dp))
                    Pill(
                        if (snapshot.phase == RequestPhase.PROCESSING && snapshot.action == RequestAction.ACCEPT) "处理中…" else "接受",
                        "accept",
                        true,
                        snapshot.phase == RequestPhase.PENDING,
                        onAccept,
                    )
                }
                // A separate status text appears during PROCESSING because the pill labels are not
                // live regions. This text is, so the change is announced.
                if (snapshot.phase == RequestPhase.PROCESSING) Label(
                    "处理中…",
                    Modifier.testTag("row_status").statusAnnouncement().padding(top = 8.dp),
                    size = 12,
                    line = 16,
                    color = Secondary,
                )
            }
            // Both the failure message and the retry label test only for ACCEPT, so any other
            // action gets the reject wording. The retry pill is always enabled and calls onRetry.
            RequestPhase.FAILED -> {
                Label(if (snapshot.action == RequestAction.ACCEPT) "接受失败，请重试。" else "拒绝失败，请重试。", Modifier.testTag("row_status").statusAnnouncement().padding(top = 16.dp), color = Variant)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    Pill(if (snapshot.action == RequestAction.ACCEPT) "重试接受" else "重试拒绝", "retry", true, true, onRetry)
                }
            }
            else -> Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(top = 16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This branch handles COMPLETED, OUTCOME_UNKNOWN and any other phase. The check
                // icon appears only for a completed accept.
                if (snapshot.phase == RequestPhase.COMPLETED && snapshot.action == RequestAction.ACCEPT) {
                    Glyph("check", Secondary, Modifier.size(18.dp))
                    Spacer(Modifier.width(4.dp))
                }
                Label(
                    when (snapshot.phase) {
                        // A COMPLETED phase with any action other than ACCEPT is shown as
                        // rejected.
                        RequestPhase.COMPLETED -> if (snapshot.action == RequestAction.ACCEPT) "已接受" else "已拒绝"
                        RequestPhase.OUTCOME_UNKNOWN -> if (showFixtureContent) "测试响应结果待核实" else "处理结果待核实"
                        else -> "本地测试已结束"
                    },
                    Modifier.testTag("row_status").statusAnnouncement(),
                    color = Secondary,
                )
            }
        }
    }
}

// Marks the status text as a polite live region so accessibility services announce changes.
private fun Modifier.statusAnnouncement(): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
}

/**
 * Fixes every action button at 88dp wide and 48dp tall. primary picks the Primary background with
 * white text; otherwise the button gets a light grey background with Ink text. tag and enabled are
 * passed straight to UiButton.
 */
@Composable
private fun Pill(text: String, tag: String, primary: Boolean, enabled: Boolean, onClick: () -> Unit) = UiButton(
    text,
    tag,
    enabled,
    modifier = Modifier.width(88.dp),
    paddingVertical = 9,
    height = 48,
    paddingHorizontal = 15,
    radius = 22,
    weight = FontWeight.Medium,
    background = if (primary) Primary else Color(0xFFF0F2F5),
    color = if (primary) Color.White else Ink,
    onClick = onClick,
)

/**
 * Draws a finished sample request with a shadowed white card. The check icon appears only when
 * status exactly equals "已接受"; any other string shows text alone.
 */
@Composable
private fun HistoryCard(name: String, account: String, time: String, avatar: Int, status: String) {
    Column(Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(16.dp)).background(Color.White, RoundedCornerShape(16.dp)).padding(16.dp)) {
        PersonRow(name, account, time, avatar, false)
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            if (status == "已接受") { Glyph("check", Secondary, Modifier.size(18.dp)); Spacer(Modifier.width(4.dp)) }
            Label(status, color = Secondary)
        }
    }
}

/**
 * Shows a 48dp circular-cropped avatar with name, account and time stacked beside it. The avatar's
 * null contentDescription keeps the image out of accessibility focus. When pending is true, a 14dp
 * dot sits at the avatar's bottom end: the Ui.surface background shows as a 2dp ring around a 10dp
 * Primary centre (14 - 2 - 2).
 */
@Composable
private fun PersonRow(name: String, account: String, time: String, avatar: Int, pending: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
            Image(
                painter = painterResource(avatar),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
            if (pending) Box(
                Modifier.align(Alignment.BottomEnd).size(14.dp).clip(CircleShape).background(Ui.surface).padding(2.dp).clip(CircleShape).background(Primary),
            )
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Label(name, bold = true, size = 16, line = 24)
            Label(account, Modifier.padding(top = 2.dp), size = 12, line = 16, color = Secondary)
            Label(time, Modifier.padding(top = 4.dp), size = 11, line = 14, color = Outline)
        }
    }
}

/**
 * Forwards the icon name, colour and modifier to UiIcon unchanged.
 */
@Composable
fun Glyph(kind: String, color: Color, modifier: Modifier) = UiIcon(kind, color, modifier)
