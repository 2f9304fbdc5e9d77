/*
 * Renders the pending friend-request list as a Compose screen, driven by a PendingRequestsSnapshot
 * plus a separately passed retained request id and phase. A fixed header with back and refresh
 * actions sits above a scrolling body. The body holds the caller's invitation slot, a heading, an
 * optional card for the retained request, and then content chosen by snapshot.phase. Every user
 * action leaves through a callback, and the body's only remembered state is its scroll position.
 * snapshot.selectionBusy and the presence of a retained id decide which actions are enabled. The
 * private StateCard and ListAction helpers give cards and text buttons a shared shape, test tag
 * and minimum height.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import meeting.contacts.RequestPhase

/**
 * ListSurface and ListLow both resolve to Ui.bg, so the skeleton bars drawn in ListLow share the
 * screen backdrop colour while the cards behind them use Ui.surface.
 */
private val ListSurface: Color = Ui.bg
private val ListLow: Color = Ui.bg
private val ListBlue: Color = Ui.blue
private val ListInk: Color = Ui.ink
private val ListSecondary: Color = Ui.sub

/**
 * A non-null retainedRequestId adds the retained card, removes that id from the row list and
 * disables every row's click. retainedPhase only picks the retained card's heading.
 * invitationContent defaults to a 24 dp spacer, so the heading keeps its offset when the caller
 * supplies nothing.
 */
@Composable
fun PendingRequestsScreen(
    snapshot: PendingRequestsSnapshot,
    retainedRequestId: String?,
    retainedPhase: RequestPhase,
    onSelect: (String) -> Unit,
    onReload: () -> Unit,
    onNext: () -> Unit,
    onLogout: () -> Unit,
    onContacts: () -> Unit = {},
    onMeetings: () -> Unit = {},
    onPrivacy: () -> Unit = {},
    invitationContent: @Composable () -> Unit = { Spacer(Modifier.height(24.dp)) }
) {
    // The background is applied before the safeDrawing insets, so the colour runs under the system
    // bars and cutouts while header and content stay clear of them.
    Column(
        Modifier
            .fillMaxSize()
            .background(ListSurface)
            .windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The start padding is smaller than the end padding because the back button brings its own
        // 48 dp box around a 24 dp glyph.
        Row(
            Modifier
                .fillMaxWidth()
                .background(Ui.surface)
                .heightIn(min = 64.dp)
                .padding(start = 8.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before clickable so the ripple stays inside the circle. The box invokes
            // onLogout rather than a separate back callback. The contentDescription gives screen
            // readers a label for the icon-only button.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .testTag("request_list_logout")
                    .clip(CircleShape)
                    .clickable(onClick = onLogout, role = Role.Button)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center
            ) {
                Glyph("back", ListInk, Modifier.size(24.dp))
            }
            // weight(1f) lets the title absorb the leftover width and push refresh to the end of
            // the bar, and heading() lets screen readers jump to it.
            Label(
                "\u597D\u53CB\u7533\u8BF7",
                Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
                    .semantics { heading() },
                size = 20,
                line = 28,
                bold = true
            )
            // Refresh is disabled while a selection is being opened or a load is running, so a
            // reload cannot overlap either one.
            ListAction(
                "\u5237\u65B0",
                "request_list_refresh",
                !snapshot.selectionBusy && snapshot.phase != PendingRequestsPhase.LOADING,
                onReload
            )
        }
        // The one-dp divider sits outside the scrolling column, so it stays fixed under the
        // header.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Ui.line)
        )

        // verticalScroll precedes padding, so the padding scrolls with the content, and the 48 dp
        // bottom padding leaves room below the last action.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 48.dp)
        ) {
            // The caller's slot renders in every phase, DETAIL included.
            invitationContent()
            Column(Modifier.fillMaxWidth()) {
                Label(
                    "\u6536\u5230\u7684\u7533\u8BF7",
                    size = 16,
                    line = 24,
                    weight = FontWeight.Medium
                )
                Label(
                    "\u63A5\u53D7\u540E\uFF0C\u5BF9\u65B9\u5C06\u6210\u4E3A\u4F60\u7684\u8054\u7CFB\u4EBA\u3002",
                    Modifier.padding(top = 2.dp),
                    size = 13,
                    line = 19,
                    color = ListSecondary
                )
            }
            Spacer(Modifier.height(14.dp))

            // The retained card shows in the IDLE, LOADING, FAILED and READY phases. In DETAIL it
            // is suppressed along with the phase content, leaving only the header, invitation slot
            // and heading.
            if (retainedRequestId != null && snapshot.phase != PendingRequestsPhase.DETAIL) {
                StateCard("request_list_retained") {
                    // Only PROCESSING and FAILED get their own headings; every other RequestPhase
                    // value falls through to the third label.
                    val phase = when (retainedPhase) {
                        RequestPhase.PROCESSING -> "\u539F\u7533\u8BF7\u5904\u7406\u4E2D"
                        RequestPhase.FAILED -> "\u539F\u7533\u8BF7\u5C1A\u5F85\u91CD\u8BD5"
                        else -> "\u539F\u7533\u8BF7\u7ED3\u679C\u5F85\u6838\u5B9E"
                    }
                    Label(phase, bold = true)
                    Label(
                        retainedRequestId,
                        Modifier.padding(top = 6.dp, bottom = 8.dp),
                        size = 12,
                        line = 16,
                        color = ListSecondary
                    )
                    // This action is gated only by selectionBusy, not by the retained id. While
                    // the list rows are locked, it stays the one way to select something.
                    ListAction(
                        "\u67E5\u770B\u539F\u7533\u8BF7",
                        "request_list_open_retained",
                        !snapshot.selectionBusy
                    ) { onSelect(retainedRequestId) }
                }
            }

            when (snapshot.phase) {
                // IDLE and LOADING share the skeleton. The polite live region announces the
                // loading label without interrupting speech already in progress.
                PendingRequestsPhase.IDLE, PendingRequestsPhase.LOADING -> {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .testTag("request_list_loading")
                            .semantics { liveRegion = LiveRegionMode.Polite }
                    ) {
                        Label(
                            "\u6B63\u5728\u52A0\u8F7D\u2026",
                            Modifier.padding(bottom = 12.dp),
                            color = ListSecondary
                        )
                        // The skeleton always has three placeholder cards, whatever the real row
                        // count. Each card has a 140 dp bar over a 36 dp block, and the cards are
                        // separated by 12 dp spacers.
                        repeat(3) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Ui.surface)
                                    .padding(16.dp)
                            ) {
                                Box(
                                    Modifier
                                        .width(140.dp)
                                        .height(18.dp)
                                        .clip(CircleShape)
                                        .background(ListLow)
                                )
                                Spacer(Modifier.height(12.dp))
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(36.dp)
                                        .clip(RoundedCornerShape(16.dp))
                                        .background(ListLow)
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
                // The retry button calls the same onReload as the header refresh. Unlike refresh,
                // it is always enabled, even while selectionBusy is set.
                PendingRequestsPhase.FAILED -> {
                    StateCard("request_list_failure") {
                        Label(
                            "\u65E0\u6CD5\u83B7\u53D6\u7533\u8BF7",
                            size = 16,
                            line = 24,
                            bold = true
                        )
                        Label(
                            "\u6682\u65F6\u65E0\u6CD5\u52A0\u8F7D\u7533\u8BF7\u5217\u8868\uFF0C\u8BF7\u91CD\u8BD5\u3002",
                            Modifier.padding(top = 8.dp, bottom = 12.dp),
                            color = ListSecondary
                        )
                        ListAction("\u91CD\u8BD5", "request_list_retry", true, onReload)
                    }
                }
                PendingRequestsPhase.READY -> {
                    Column(Modifier.fillMaxWidth().testTag("request_list_ready")) {
                        // Emptiness is judged on the unfiltered rows. When rows holds only the
                        // retained id, neither the empty card nor any row appears, and only the
                        // retained card above is shown.
                        if (snapshot.rows.isEmpty()) {
                            StateCard("request_list_empty") {
                                Label("\u6682\u65E0\u5F85\u5904\u7406\u7684\u597D\u53CB\u7533\u8BF7")
                                Label(
                                    "\u6536\u5230\u65B0\u7684\u7533\u8BF7\u540E\u4F1A\u663E\u793A\u5728\u8FD9\u91CC\u3002",
                                    Modifier.padding(top = 8.dp),
                                    color = ListSecondary
                                )
                            }
                        }
                        // The retained request is dropped here so it appears only in its own card.
                        // For example, rows a, b, c with retained id b render a and c.
                        val visibleRows = snapshot.rows.filter { it.requestId != retainedRequestId }
                        // Rows are unclickable while selectionBusy is set or while any retained id
                        // exists. Clipping before background and clickable keeps the fill and
                        // ripple rounded. Padding after clickable makes the whole padded card the
                        // touch target. The test tag embeds requestId so tests can address a
                        // single row.
                        visibleRows.forEach { row ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("request_list_row_${row.requestId}")
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Ui.surface)
                                    .border(
                                        1.dp,
                                        Ui.line.copy(alpha = 0.6f),
                                        RoundedCornerShape(16.dp)
                                    )
                                    .clickable(
                                        enabled = !snapshot.selectionBusy && retainedRequestId == null,
                                        role = Role.Button
                                    ) { onSelect(row.requestId) }
                                    .padding(17.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    Modifier
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(Ui.tint),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Glyph("person", ListBlue, Modifier.size(20.dp))
                                }
                                Spacer(Modifier.width(14.dp))
                                // weight(1f) gives the sender text the width left after the avatar
                                // and the trailing label, so that label stays pinned to the end.
                                Column(Modifier.weight(1f)) {
                                    Label(
                                        row.senderId,
                                        size = 16,
                                        line = 22,
                                        weight = FontWeight.Medium
                                    )
                                    Label(
                                        "\u8BF7\u6C42\u6DFB\u52A0\u4F60\u4E3A\u8054\u7CFB\u4EBA",
                                        Modifier.padding(top = 2.dp),
                                        size = 13,
                                        line = 20,
                                        color = ListSecondary
                                    )
                                }
                                // The trailing label has no click handler of its own; the
                                // enclosing row handles the tap, and the 48 dp minimum only keeps
                                // the row's height consistent.
                                Box(
                                    Modifier.heightIn(min = 48.dp).padding(horizontal = 12.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Label(
                                        "\u67E5\u770B\u7533\u8BF7",
                                        size = 14,
                                        line = 20,
                                        color = ListBlue,
                                        weight = FontWeight.Medium
                                    )
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        // The busy hint appears below the rows and above any error while a
                        // selection is in flight.
                        if (snapshot.selectionBusy) {
                            Label(
                                "\u6B63\u5728\u6253\u5F00\u7533\u8BF7\u2026",
                                Modifier
                                    .testTag("request_list_selecting")
                                    .padding(top = 8.dp),
                                color = ListSecondary
                            )
                        }
                        // OWNER_LOCKED gets its own message, and every other error value shares
                        // the generic one. The error appears only in the READY phase and is
                        // announced through a polite live region.
                        snapshot.error?.let { error ->
                            Label(
                                if (error == PendingRequestsError.OWNER_LOCKED) {
                                    "\u8BF7\u5148\u67E5\u770B\u539F\u7533\u8BF7\u7684\u5904\u7406\u7ED3\u679C\u3002"
                                } else {
                                    "\u65E0\u6CD5\u6253\u5F00\u8FD9\u6761\u7533\u8BF7\uFF0C\u8BF7\u5237\u65B0\u540E\u91CD\u8BD5\u3002"
                                },
                                Modifier
                                    .testTag("request_list_error")
                                    .padding(top = 8.dp)
                                    .semantics { liveRegion = LiveRegionMode.Polite },
                                color = ListSecondary
                            )
                        }
                        // The next-page action appears only when the snapshot carries a
                        // nextCursor, and it is disabled while a selection is busy.
                        if (snapshot.nextCursor != null) {
                            ListAction("\u4E0B\u4E00\u9875", "request_list_next", !snapshot.selectionBusy, onNext)
                        }
                    }
                }
                // DETAIL draws no body content below the heading.
                PendingRequestsPhase.DETAIL -> Unit
            }
        }
    }
}

/**
 * Draws a bordered, rounded card carrying the given test tag, then emits a 12 dp spacer after it
 * in the caller's layout. Consecutive cards and rows therefore get uniform gaps without callers
 * adding their own. The content lambda runs in ColumnScope, so callers can use Column-only
 * modifiers inside it.
 */
@Composable
private fun StateCard(tag: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clip(RoundedCornerShape(16.dp))
            .background(Ui.surface)
            .border(1.dp, Ui.line.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
            .padding(17.dp)
    ) {
        content()
    }
    Spacer(Modifier.height(12.dp))
}

/**
 * Draws a text button with a 48 dp minimum height as its touch target. The enabled flag both
 * blocks clicks and switches the text from ListBlue to ListSecondary, so a disabled action also
 * looks disabled.
 */
@Composable
private fun ListAction(text: String, tag: String, enabled: Boolean, action: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .testTag(tag)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = action)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Label(
            text,
            size = 15,
            line = 22,
            color = if (enabled) ListBlue else ListSecondary,
            weight = FontWeight.Medium
        )
    }
}
