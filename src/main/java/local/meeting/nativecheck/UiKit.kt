/*
 * Shared Compose building blocks for the screens: icons looked up by string key, tinted drawables
 * and round avatars, a card, a button, a page header, an empty state, a modal sheet and a labelled
 * text field. Colours default to values read from Ui, and text goes through Label with
 * whole-number size and line values. Because icon keys are plain strings resolved in one place, a
 * mistyped key in UiIcon, UiEmpty or UiHeader draws the info glyph instead of failing. None of
 * these helpers share state; only AuthField keeps a value across recompositions, its own focus
 * flag.
 */
package local.meeting.nativecheck

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.ScreenShare
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** The one text family every screen draws with. */
object StitchTypography {
    /**
     * SansSerif is the platform's generic sans family, so the actual glyphs depend on the device's
     * default font; AuthField uses it for typed text.
     */
    val body: FontFamily = FontFamily.SansSerif
}

/** The glyphs the screens name by key; an unknown key draws a neutral info mark. */
private fun uiIconVector(key: String): ImageVector = when (key) {
    "back" -> Icons.AutoMirrored.Rounded.ArrowBack
    "person" -> Icons.Rounded.Person
    "add" -> Icons.Rounded.Add
    "chat" -> Icons.AutoMirrored.Rounded.Chat
    "check" -> Icons.Rounded.Check
    "chevron" -> Icons.Rounded.KeyboardArrowDown
    "chevron_right" -> Icons.AutoMirrored.Rounded.KeyboardArrowRight
    "members" -> Icons.Rounded.Groups
    "shield" -> Icons.Rounded.Shield
    "video" -> Icons.Rounded.Videocam
    "share" -> Icons.Rounded.ScreenShare
    "document" -> Icons.Rounded.Description
    "join" -> Icons.AutoMirrored.Rounded.Login
    else -> Icons.Rounded.Info
}

/**
 * Passing a modifier replaces the default 24 dp size rather than adding to it, so a caller's
 * modifier must carry its own size.
 */
@Composable
fun UiIcon(key: String, tint: Color = Ui.ink, modifier: Modifier = Modifier.size(24.dp)) {
    // A null description makes the glyph decorative to accessibility services; where a spoken
    // label is needed, the caller puts it on an enclosing node, as UiHeader does for its back
    // button.
    Icon(uiIconVector(key), contentDescription = null, modifier = modifier, tint = tint)
}

/** A drawable from res/drawable, recoloured to one flat colour. */
@Composable
fun StitchAsset(@DrawableRes id: Int, modifier: Modifier = Modifier, color: Color = Ui.ink) {
    // ColorFilter.tint uses its default blend mode, which keeps the drawable's alpha shape and
    // replaces every colour with color.
    Image(painterResource(id), contentDescription = null, modifier = modifier, colorFilter = ColorFilter.tint(color))
}

/**
 * iconResId has no default yet follows defaulted parameters, so callers name it. For example, a
 * container of 40 with an icon of 24 leaves 8 dp around the icon on each side.
 */
@Composable
fun MeetingAvatar(
    containerSizeDp: Int,
    iconSizeDp: Int,
    background: Color = Ui.tint,
    tint: Color = Ui.blue,
    @DrawableRes iconResId: Int,
) {
    // The clip comes before the background so the fill is painted as a circle; in the reverse
    // order the square fill would show.
    Box(Modifier.size(containerSizeDp.dp).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        StitchAsset(iconResId, Modifier.size(iconSizeDp.dp), tint)
    }
}

/** A round badge for a principal id: its last character on a soft tint. */
@Composable
fun UiAvatar(id: String) {
    // takeLast(1) gives the final character, so "p-7" shows "7"; an id without characters shows no
    // letter.
    Box(Modifier.size(40.dp).clip(CircleShape).background(Ui.tint), contentAlignment = Alignment.Center) {
        Label(id.takeLast(1).uppercase(), size = 16, line = 20, color = Ui.blue, bold = true)
    }
}

/** A white rounded card whose children are stacked with [gap] dp between them. */
@Composable
fun UiCard(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    gap: Int = 12,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so its size and padding lie outside the rounded white
    // fill, while padding after the background is inner spacing. With three children and a gap of
    // 12, the spacing adds 24 dp in total.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ui.surface).padding(padding.dp),
        verticalArrangement = Arrangement.spacedBy(gap.dp),
        content = content,
    )
}

/**
 * The one button of the app. Primary buttons are filled blue, secondary ones outlined; destructive
 * ones use the red. A disabled button keeps its label readable on the disabled fill.
 */
@Composable
fun UiButton(
    text: String,
    tag: String? = null,
    enabled: Boolean = true,
    secondary: Boolean = false,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
    fontSize: Int = 15,
    lineHeight: Int = 22,
    height: Int = 48,
    radius: Int = 12,
    paddingVertical: Int = 12,
    paddingHorizontal: Int = 16,
    topSpacing: Int = 0,
    weight: FontWeight = FontWeight.SemiBold,
    background: Color? = null,
    color: Color? = null,
    onClick: () -> Unit = {},
) {
    // When a custom background and radius are both set, the fill and the clip still follow this
    // one shape.
    val shape = RoundedCornerShape(radius.dp)
    val accent = if (destructive) Ui.red else Ui.blue
    // Precedence: disabled beats a custom background, which beats secondary. For example, an
    // enabled, secondary, destructive button with no background gets the surface fill, red ink and
    // a red outline.
    val fill = when {
        !enabled -> Ui.disabled
        background != null -> background
        secondary -> Ui.surface
        else -> accent
    }
    // The ink follows the same order, so a custom color is ignored while the button is disabled.
    val ink = when {
        !enabled -> Ui.disabledInk
        color != null -> color
        secondary -> accent
        else -> Color.White
    }
    // The spacer is a separate node before the button, so the gap lies outside the click area, and
    // in a Column it adds to any arrangement spacing.
    if (topSpacing > 0) Spacer(Modifier.padding(top = topSpacing.dp))
    // The order matters: the test tag covers the whole button, heightIn only sets a minimum so
    // long labels can grow, clickable follows clip so the press ripple keeps the rounded shape,
    // and padding comes last so it is inside the touch area. The outline appears only for enabled
    // secondary buttons without a custom background.
    Box(
        modifier
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
            .heightIn(min = height.dp)
            .clip(shape)
            .background(fill)
            .then(if (secondary && enabled && background == null) Modifier.border(1.dp, accent, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = paddingHorizontal.dp, vertical = paddingVertical.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(text, size = fontSize, line = lineHeight, color = ink, weight = weight, textAlign = TextAlign.Center)
    }
}

/** A page title row with an optional back button. */
@Composable
fun UiHeader(title: String, onBack: (() -> Unit)? = null) {
    // heightIn lets a wrapped title make the bar taller than 56 dp.
    Row(
        Modifier.fillMaxWidth().background(Ui.surface).heightIn(min = 56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a back button, the title starts 8 + 48 + 8 = 64 dp from the edge; without one, it
        // starts 8 + 12 + 8 = 28 dp from the edge.
        if (onBack != null) {
            // The 48 dp circle is the touch target, and the spoken label sits here because UiIcon
            // gives its glyph none.
            Box(
                Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onBack, role = Role.Button)
                    .semantics { contentDescription = "返回" },
                contentAlignment = Alignment.Center,
            ) { UiIcon("back", Ui.ink, Modifier.size(24.dp)) }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the title all the width left after the back button, and heading() lets
        // screen readers jump to it.
        Label(title, Modifier.weight(1f).padding(start = 8.dp).semantics { heading() }, size = 18, line = 26, bold = true)
    }
}

/** A centred empty or notice state: an icon, a title and one line of explanation. */
@Composable
fun UiEmpty(title: String, subtitle: String, icon: String, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 28 dp glyph in a 56 dp circle leaves 14 dp around it.
        Box(Modifier.size(56.dp).clip(CircleShape).background(Ui.tint), contentAlignment = Alignment.Center) {
            UiIcon(icon, Ui.blue, Modifier.size(28.dp))
        }
        Label(title, size = 16, line = 24, bold = true, textAlign = TextAlign.Center)
        Label(subtitle, size = 13, line = 20, color = Ui.sub, textAlign = TextAlign.Center)
    }
}

/**
 * A modal sheet over the current page. [keyboard] keeps its content above the input method,
 * [scrollable] lets long content scroll.
 */
@Composable
fun UiSheet(
    title: String,
    onDismiss: () -> Unit,
    keyboard: Boolean = false,
    scrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Dialog calls onDismiss on a back press or a tap outside by default; the sheet closes only
    // when the caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // imePadding comes before verticalScroll so the scroll viewport shrinks above the
        // keyboard, and the padding comes after so it scrolls with the content.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Ui.surface)
                .then(if (keyboard) Modifier.imePadding() else Modifier)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title is the first child, so the 12 dp spacing also separates it from the
            // content.
            Label(title, Modifier.semantics { heading() }, size = 17, line = 24, bold = true)
            content()
        }
    }
}

/** A labelled single-line text field with a placeholder, tagged for tests. */
@Composable
fun AuthField(
    label: String,
    placeholder: String,
    tag: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
) {
    // The focus flag is kept per field and set from onFocusChanged below, then passed with enabled
    // to nativeFieldSurface to choose the field's look.
    var focused by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Label(label, size = 14, line = 20, color = Ui.sub)
        // The field is controlled: it shows only value, and onChange merely reports edits, so text
        // that the caller does not store back does not appear.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(color = Ui.ink, fontSize = 16.sp, fontFamily = StitchTypography.body),
            modifier = Modifier.fillMaxWidth().testTag(tag).onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).nativeFieldSurface(focused, enabled)
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is drawn before inner in the same Box, so the cursor sits on
                    // top of it, and it disappears with the first typed character.
                    if (value.isEmpty()) Label(placeholder, size = 16, line = 22, color = Ui.disabledInk)
                    inner()
                }
            },
        )
    }
}
