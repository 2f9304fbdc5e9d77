/*
 * Shows chat rows in a LazyColumn that stays pinned to the newest row while the reader is at the
 * bottom and stops once they scroll up. A snapshot collector watches the scroll position and sets
 * a shared following flag. A second effect reads that flag and snaps to the end whenever the last
 * row key, the viewport end or the item count changes. When not following and content lies below,
 * a badge appears; tapping it sets following and scrolls to the end.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun ChatTimeline(
    conversationKey: Any,
    rowKeys: List<String>,
    modifier: Modifier = Modifier,
    startAtLatest: Boolean = true,
    spacing: Int = 24,
    header: LazyListScope.() -> Unit = {},
    footer: LazyListScope.() -> Unit = {},
    row: @Composable (Int) -> Unit
) {
    // Keying on the conversation drops all remembered state, including scroll position and the
    // following flag, when a different conversation is shown.
    key(conversationKey) {
        val list = rememberLazyListState()
        val scope = rememberCoroutineScope()
        val following = remember { mutableStateOf(startAtLatest) }
        // rememberUpdatedState lets the collector read the newest last key without restarting its
        // flow.
        val tail = rememberUpdatedState(rowKeys.lastOrNull())
        val density = LocalDensity.current
        // The gap between the two thresholds is hysteresis: at density 2, following resumes within
        // 96 px of the bottom but is released only beyond 320 px.
        val followThreshold = with(density) { 48.dp.roundToPx() }
        val releaseThreshold = with(density) { 160.dp.roundToPx() }

        // Pixels left below the viewport, or Int.MAX_VALUE while the last item is not visible.
        fun remaining(info: LazyListLayoutInfo): Int {
            // With no visible items, as in an empty list, this reports zero, so the list counts as
            // at the bottom.
            val last = info.visibleItemsInfo.lastOrNull() ?: return 0
            if (last.index < info.totalItemsCount - 1) return Int.MAX_VALUE
            return (last.offset + last.size - info.viewportEndOffset).coerceAtLeast(0)
        }

        LaunchedEffect(list, followThreshold, releaseThreshold) {
            var previous: TimelinePosition? = null
            snapshotFlow {
                val info = list.layoutInfo
                val first = info.visibleItemsInfo.firstOrNull()
                TimelinePosition(
                    scrolling = list.isScrollInProgress,
                    firstIndex = first?.index ?: 0,
                    firstOffset = -(first?.offset ?: 0),
                    distance = remaining(info),
                    total = info.totalItemsCount,
                    viewportEnd = info.viewportEndOffset,
                    tail = tail.value,
                    following = following.value,
                    canScrollForward = list.canScrollForward
                )
            }.distinctUntilChanged().collect { current ->
                val old = previous
                // A shrinking item count is not treated as movement, so removing rows cannot by
                // itself change the following flag.
                val changed = old != null && current.total >= old.total
                val moved = changed && (
                    current.firstIndex != old!!.firstIndex || current.firstOffset != old.firstOffset
                    )
                // movedUp means the first visible item moved to an earlier index, or kept its
                // index while its hidden part shrank, which means the content moved down and the
                // reader scrolled toward older rows.
                val movedUp = changed && (
                    current.firstIndex < old!!.firstIndex ||
                        current.firstIndex == old.firstIndex && current.firstOffset < old.firstOffset
                    )
                // Passive layout changes that do not move the first item never re-enable following
                // here.
                if ((current.scrolling || moved) && current.distance <= followThreshold) {
                    following.value = true
                } else if (movedUp && current.distance > releaseThreshold) {
                    following.value = false
                }
                previous = current
            }
        }

        // derivedStateOf lets the effect below restart only when these values actually change, not
        // on every layout pass.
        val viewportEnd = remember { derivedStateOf { list.layoutInfo.viewportEndOffset } }
        val total = remember { derivedStateOf { list.layoutInfo.totalItemsCount } }
        // While following, wait for any running scroll to settle and one frame to pass, then snap to the end.
        LaunchedEffect(tail.value, viewportEnd.value, total.value) {
            if (!following.value || tail.value == null || total.value <= 0) return@LaunchedEffect
            // Waiting for any scroll to end avoids fighting a fling or drag in progress.
            snapshotFlow { list.isScrollInProgress }.first { !it }
            // One frame passes so that newly added items are laid out before canScrollForward is
            // read.
            withFrameNanos { }
            // The flag is checked again because the collector may have released following during
            // the wait.
            if (following.value && list.canScrollForward) {
                // The last index is the one-pixel end spacer, so the scroll reaches past any
                // footer.
                list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            }
        }

        val showBadge = remember { derivedStateOf { !following.value && list.canScrollForward } }
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize().testTag("chat_timeline"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(spacing.dp)
            ) {
                header()
                items(
                    count = rowKeys.size,
                    key = { "message:${rowKeys[it]}" },
                    contentType = { "message" }
                ) { index -> row(index) }
                footer()
                item(key = "timeline:end", contentType = "end") {
                    Spacer(Modifier.height(1.dp))
                }
            }
            if (showBadge.value) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(12.dp)
                        .testTag("chat_jump_latest")
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .clickable(role = Role.Button) {
                            // Setting the flag first means the collector sees movement near the
                            // bottom and keeps following on after the jump.
                            following.value = true
                            scope.launch {
                                list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                ) {
                    // The badge's label; Label and Ui come from elsewhere in the program.
                    Label("跳至最新", size = 14, line = 20, color = Ui.blue)
                }
            }
        }
    }
}
