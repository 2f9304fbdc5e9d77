/*
 * Shows the meeting's remote screen-share panel and an optional fullscreen viewer with fit, fill,
 * pinch, drag and double-tap zoom. MeetingRemoteShareContent takes a native view from the model
 * while in the room and binds it for its lifetime. It hands that view to a RemoteShareViewHosts,
 * which supplies the preview and fullscreen containers. Share status and frame size come from
 * model.remoteShares on each recomposition. Local Compose state holds the fullscreen flag, the
 * fill mode, the viewport size and the current RemoteShareZoom; the two pointer handlers at the
 * end of the file read and replace that zoom through lambdas.
 */
package local.meeting.nativecheck

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.zIndex
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
internal fun MeetingRemoteShareContent(model: MeetingViewModel) {
    val view = model.remoteShares
    val inRoom = model.snapshot.phase == MeetingPhase.ROOM
    val context = LocalContext.current
    // Recreate the native view when the model, context or room phase changes.
    val nativeView = remember(model, context, inRoom) {
        if (inRoom) model.createRemoteShareView(context) else View(context)
    }
    val fullscreenHosts = remember(nativeView) { RemoteShareViewHosts(nativeView) }
    val selectedShare = view.selected
    // Keying on selectedShare and model drops fullscreen whenever another share is selected or the
    // model changes, so a new share always starts in the inline panel.
    var fullscreen by remember(selectedShare, model) { mutableStateOf(false) }
    // Only RECEIVING and PLAYING count as receiving. RECONNECTING, DISCONNECTED or STOP_UNKNOWN,
    // no selection, or leaving the room all turn off the fullscreen entry and the tap target.
    val receiving = inRoom && view.selected != null &&
        view.status in setOf("RECEIVING", "PLAYING")
    val showFullscreen = fullscreen && receiving
    // showFullscreen is already gated by receiving, but the flag itself would survive a drop.
    // Clearing it here stops the viewer from reopening when receiving resumes.
    LaunchedEffect(receiving) {
        if (!receiving) fullscreen = false
    }

    // The model binds the view on entry and unbinds the same view on dispose. onDispose sees the
    // inRoom value captured when the effect started, so an unbind only follows a bind. The view is
    // also removed from the hosts so it is not left attached to either container.
    DisposableEffect(model, nativeView, inRoom) {
        if (inRoom) model.bindRemoteShareView(nativeView)
        onDispose {
            if (inRoom) model.unbindRemoteShareView(nativeView)
            fullscreenHosts.remove(nativeView)
        }
    }
    // Re-run on every change of showFullscreen. The cleanup only reverts to false when this run
    // had switched fullscreen on, so leaving composition while fullscreen also moves the view
    // back.
    DisposableEffect(fullscreenHosts, showFullscreen) {
        fullscreenHosts.showFullscreen(showFullscreen)
        onDispose { if (showFullscreen) fullscreenHosts.showFullscreen(false) }
    }
    // Enabled only while fullscreen, so Back closes the viewer first and otherwise falls through
    // to outer handlers.
    BackHandler(showFullscreen) { fullscreen = false }

    if (showFullscreen) {
        // Each newly selected share opens in fill mode.
        var fill by remember(selectedShare) { mutableStateOf(true) }
        var viewport by remember { mutableStateOf(IntSize.Zero) }
        val frame = IntSize(view.frameWidth, view.frameHeight)
        // A frame of 1920×1080 gives about 1.78. While the frame height is still 0, aspect is 0f,
        // and the later change to the real ratio resets the zoom and restarts the handlers.
        val aspect = if (frame.height > 0) frame.width.toFloat() / frame.height else 0f
        val base = RemoteShareZoom.baseScale(viewport, frame, fill)
        // Any change to the share, viewport size, aspect or fill mode discards the current pan and
        // zoom and starts again at the base scale. For example, rotating the device changes the
        // viewport and resets the view.
        var zoom by remember(selectedShare, viewport, aspect, fill) {
            mutableStateOf(RemoteShareZoom(scale = base))
        }
        // Clicks outside the dialog do nothing. Back and other dismiss requests only clear the
        // flag, and the effects above restore the view. With decorFitsSystemWindows off, content
        // draws behind the bars, so the overlays pad themselves by the safe-drawing insets.
        Dialog(
            onDismissRequest = { fullscreen = false },
            properties = DialogProperties(
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Called inside the dialog content so that LocalView's parent is the dialog's window
            // provider rather than the activity.
            RemoteShareImmersiveDialog()
            Box(
                Modifier.fillMaxSize().background(Color.Black)
                    .testTag("meeting_remote_fullscreen"),
                contentAlignment = Alignment.TopStart
            ) {
                // The measured size feeds viewport, which is both the base-scale input and a reset
                // key for zoom and the gesture handlers.
                Box(
                    modifier = Modifier.fillMaxSize().clipToBounds()
                        .onSizeChanged { viewport = it },
                    contentAlignment = Alignment.Center
                ) {
                    if (!model.snapshot.simulated) {
                        // The factory reuses the host's fullscreen container instead of creating a
                        // view. update reads zoom, so each new zoom value re-runs it and passes
                        // the transform to the native side.
                        AndroidView(
                            factory = { fullscreenHosts.fullscreen },
                            modifier = Modifier.fillMaxSize(),
                            update = { fullscreenHosts.applyZoom(zoom) }
                        )
                    }
                    // Show the text overlay unless a real share is actually playing, either as the
                    // simulated-mode notice or as a loading hint.
                    if (!(view.status == "PLAYING" && !model.snapshot.simulated)) {
                        Label(if (model.snapshot.simulated)
                            "模拟画面 · 未接收真实屏幕" else "正在加载共享画面…",
                            size = 12, line = 18, color = Color.White)
                    }
                    // This transparent layer sits above the native view and takes all gestures.
                    // The handlers restart only when viewport, aspect or fill change, and they read
                    // and write zoom through lambdas so they always see the latest value.
                    Box(
                        modifier = Modifier.matchParentSize()
                            .testTag("meeting_remote_zoom_surface")
                            .semantics {
                                contentDescription = if (fill) "铺满屏幕，拖动查看被裁剪区域" else "完整画面，双击放大"
                                // The percentage is relative to the base scale: a scale of twice
                                // base reads as 200%, and the reset value reads as 100%.
                                stateDescription = "${(zoom.scale / base * 100).toInt()}%"
                            }
                            .pointerInput(viewport, aspect, fill) {
                                // Separate pointerInput blocks let tap detection and transform
                                // detection run side by side on the same surface. Each captures
                                // base and frame as of its last restart.
                                zoomPointerHandler(base, frame, { zoom }, { zoom = it }, viewport, fill)
                            }
                            .pointerInput(viewport, aspect, fill) {
                                panPointerHandler(frame, { zoom }, { zoom = it }, viewport, fill)
                            }
                    )
                }
                // zIndex keeps the toolbar above the gesture layer so its buttons get taps before
                // the zoom surface.
                Row(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().zIndex(1f)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Label("共享屏幕", Modifier.weight(1f).background(Color.Black.copy(.55f),
                        RoundedCornerShape(6.dp)).padding(6.dp), color = Color.White, bold = true)
                    Spacer(Modifier.width(8.dp))
                    // Toggling fill also changes a key of zoom and of both pointer handlers, so
                    // the view snaps back to the new base scale.
                    Box(
                        Modifier.heightIn(min = 48.dp).testTag("meeting_remote_fit")
                            .background(Color.Black.copy(.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { fill = !fill }.padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Label(if (fill) "完整画面" else "铺满屏幕", size = 14, color = Color.White) }
                    Spacer(Modifier.width(6.dp))
                    // Builds a fresh zoom at the current base scale with the default pan, matching
                    // what the keyed remember would produce.
                    Box(
                        Modifier.heightIn(min = 48.dp).testTag("meeting_remote_reset")
                            .background(Color.Black.copy(.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { zoom = RemoteShareZoom(base) }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Label("复位", color = Color.White) }
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier.heightIn(min = 48.dp).testTag("meeting_remote_fullscreen_close")
                            .background(Color.Black.copy(.55f), RoundedCornerShape(6.dp))
                            .clickable(role = Role.Button) { fullscreen = false }
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.Center
                    ) { Label("退出全屏", color = Color.White) }
                }
                Box(Modifier.align(Alignment.BottomCenter).zIndex(1f)
                    .windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp)
                    .background(Color.Black.copy(.55f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) { Label(if (fill) "已铺满 · 拖动查看 · 双击放大" else "完整画面 · 双击放大",
                    size = 12, line = 18, color = Color.White) }
            }
        }
    }

    // The inline panel is always composed; the fullscreen dialog above is layered on top of it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 12.dp, bottom = 16.dp)
            .testTag("meeting_remote_panel"),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            UiIcon("share", Ui.blue, Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            Column {
                Label("共享屏幕",
                    size = 15, line = 20, weight = FontWeight.Medium)
                // Unrecognised statuses, including none, fall through to the else branch, whose
                // text depends only on whether the room phase is active.
                Label(
                    when (view.status) {
                        "RECONNECTING" -> "连接恢复中，正在等待共享画面…"
                        "STOP_UNKNOWN" -> "远端观看清理未确认 · 暂不可继续"
                        "RECEIVING" -> "正在加载共享画面…"
                        "PLAYING" -> "正在观看共享屏幕"
                        "DISCONNECTED" -> "连接已中断"
                        else -> if (inRoom) "有成员共享时，选择屏幕观看。" else "已移除远端视图，等待退出结果。"
                    },
                    Modifier.padding(top = 4.dp).testTag("meeting_remote_status")
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    size = 12, line = 18, color = Ui.sub
                )
            }
        }
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(16.dp))
                .border(1.dp, Ui.line, RoundedCornerShape(16.dp))
                .background(Color(0xFF252A32)),
            contentAlignment = Alignment.Center
        ) {
            // Outside the room or in simulated mode no native view is attached, and the dark box
            // only carries the labels below.
            if (inRoom) {
                if (!model.snapshot.simulated) {
                    AndroidView(
                        factory = { fullscreenHosts.preview },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // In the inline panel the message also separates temporarily unavailable
            // (RECONNECTING, DISCONNECTED) from loading.
            if (!(view.status == "PLAYING" && !model.snapshot.simulated)) {
                Label(
                    if (model.snapshot.simulated) "模拟画面 · 未接收真实屏幕"
                    else if (view.status in setOf("RECONNECTING", "DISCONNECTED")) "共享画面暂不可用"
                    else "正在加载共享画面…",
                    size = 12, line = 18, color = Color.White
                )
            }
            if (receiving) {
                Label("点击全屏",
                    Modifier.align(Alignment.BottomEnd).padding(8.dp)
                        .background(Color.Black.copy(.65f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    size = 12, line = 18, color = Color.White)
            }
            // A transparent layer over the stage takes the click; it is disabled unless receiving,
            // so tapping a loading-free but stalled share does nothing.
            Box(
                Modifier.matchParentSize().testTag("meeting_remote_stage")
                    .clickable(enabled = receiving, onClickLabel = "全屏观看共享画面", role = Role.Button) {
                        fullscreen = true
                    }
                    .semantics { contentDescription = "远端共享画面" }
            )
        }
        // A lone offer that is already selected gets no row. With two or more offers every one is
        // listed, including the selected one, marked as chosen.
        view.offers.forEachIndexed { index, offer ->
            if (!(view.offers.size <= 1 && view.selected == offer)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only a single matching member gives a name; ambiguous matches fall back to a number.
                    val principalId = model.lifecycleState?.members
                        ?.singleOrNull { it.mediaUserId == offer }?.principalId
                    // Without a unique member match the label uses the 1-based list position, so
                    // the third offer becomes 参会者 3.
                    val name = principalId?.let { accountLabel(it) } ?: "参会者 ${index + 1}"
                    Label("$name 的屏幕", Modifier.weight(1f))
                    // Watching is offered only in the room, for an offer not already selected, and
                    // not after DISCONNECTED or STOP_UNKNOWN.
                    RemoteShareAction(
                        if (view.selected == offer) "已选择" else "观看",
                        "meeting_remote_watch_$index",
                        inRoom && view.selected != offer &&
                            view.status !in listOf("DISCONNECTED", "STOP_UNKNOWN")
                    ) { model.watchRemoteShare(offer) }
                }
            }
        }
        // The stop section also shows during RECONNECTING with no selection, and its button is
        // enabled only while in the room.
        if (view.selected != null || view.status == "RECONNECTING") {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                UiButton(
                    "停止观看", "meeting_remote_stop", inRoom, true,
                    modifier = Modifier.width(200.dp),
                    radius = 9,
                    fontSize = 15,
                    lineHeight = 22,
                    color = Ui.blue,
                    onClick = model::stopWatchingRemoteShare
                )
                Label("仅停止在本机观看，不影响对方共享。",
                    size = 12, line = 18, color = Ui.sub)
            }
        }
    }
}

/**
 * A pill button of at least 48dp height that turns grey with muted text and ignores clicks when
 * disabled.
 */
@Composable
private fun RemoteShareAction(text: String, tag: String, enabled: Boolean, click: () -> Unit) {
    Box(
        Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(16.dp))
            .background(if (enabled) Ui.blue else Color(0xFFE0E3E5))
            .testTag(tag)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Label(
            value = text,
            bold = true,
            color = if (enabled) Color.White else Ui.sub
        )
    }
}

/**
 * Hides the system bars while the fullscreen dialog shows; a swipe from an edge brings them back
 * for a moment, and leaving fullscreen restores them.
 */
@Composable
private fun RemoteShareImmersiveDialog() {
    // If the parent is not a dialog window provider, window is null, no controller is made, and
    // the bars are left alone.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
}

/**
 * Handles double-taps on the zoom surface, toggling between the base scale and a 2× zoom centred
 * on the tap point. It reads the current zoom through zoom() and emits the result through update.
 */
private suspend fun PointerInputScope.zoomPointerHandler(
    base: Float,
    frame: IntSize,
    zoom: () -> RemoteShareZoom,
    update: (RemoteShareZoom) -> Unit,
    viewport: IntSize,
    fill: Boolean,
) {
    detectTapGestures(
        onDoubleTap = { position ->
            // Already zoomed past the base scale: reset; otherwise zoom 2x around the tap.
            update(
                if (zoom().scale > 1.01f * base) {
                    RemoteShareZoom(base)
                } else {
                    // A tap carries no pan, so Offset.Zero is passed.
                    zoom().transform(
                        viewport,
                        frame,
                        position,
                        Offset.Zero,
                        2f,
                        fill,
                    )
                }
            )
        },
    )
}

/**
 * Handles pinch and drag on the zoom surface, passing each event's centroid, pan and zoom factor
 * to RemoteShareZoom.transform together with the viewport, frame and fill mode.
 */
private suspend fun PointerInputScope.panPointerHandler(
    frame: IntSize,
    zoom: () -> RemoteShareZoom,
    update: (RemoteShareZoom) -> Unit,
    viewport: IntSize,
    fill: Boolean,
) {
    // Rotation is ignored. Pan and zoomChange are per-event deltas, so each event builds on the
    // latest state.
    detectTransformGestures(
        onGesture = { centroid, pan, zoomChange, _ ->
            update(
                zoom().transform(
                    viewport,
                    frame,
                    centroid,
                    pan,
                    zoomChange,
                    fill,
                )
            )
        },
    )
}
