/*
 * Shows third-party SDK information in one of two modes, chosen by noticeAsset. When it is null,
 * the screen lists cards built from the "sdk" section of the loaded privacy policy, followed by
 * two buttons. When it is set, the screen shows the text of that bundled asset instead. Pressing a
 * button stores an asset name, which recomputes the remembered text, and both back paths clear it
 * before calling back.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun ThirdPartyInformationScreen(back: () -> Unit) {
    val context = LocalContext.current
    // The section body is split on blank lines, so each paragraph becomes one card. A missing
    // section or a null body yields an empty list. Keyed on context, it is loaded once per
    // context, not on every recomposition.
    val sdkSections = remember(context) {
        loadPrivacyPolicy(context).sections
            .firstOrNull { it.id == "sdk" }
            ?.body
            ?.split("\n\n")
            .orEmpty()
    }
    var noticeAsset by remember { mutableStateOf<String?>(null) }
    // System back, like the header's, leaves a notice for the SDK list first.
    BackHandler(onBack = { if (noticeAsset != null) noticeAsset = null else back() })
    // Text of the selected notice asset, or null when it cannot be read
    val noticeText = remember(noticeAsset) {
        noticeAsset?.let { asset ->
            try {
                // Any failure to open or read the asset, such as a missing file, gives null
                // instead of throwing, so the placeholder label is shown.
                context.assets.open(asset).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                null
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Ui.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        UiHeader("第三方 SDK 信息", onBack = {
            if (noticeAsset != null) noticeAsset = null else back()
        })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (noticeAsset == null) {
                sdkSections.forEach { section ->
                    val lines = section.lines()
                    UiCard {
                        // The paragraph's first line is the bold title and the rest is the grey
                        // body. lines() returns at least one element even for an empty string, so
                        // first() cannot throw.
                        Label(lines.first(), bold = true)
                        Label(lines.drop(1).joinToString("\n"), color = Ui.sub)
                    }
                }
                if (sdkSections.isEmpty()) UiCard {}
                UiButton(
                    text = "查看 SDK 随附声明",
                    onClick = { noticeAsset = "THIRD_PARTY_NOTICES.txt" },
                    secondary = true,
                    tag = "sdk_notices",
                )
                UiButton(
                    text = "查看组件随附声明",
                    onClick = { noticeAsset = "THIRD_PARTY_COMPONENT_NOTICES.txt" },
                    secondary = true,
                    tag = "component_notices",
                )
            } else {
                // When the text is null, a fixed placeholder message is shown in its place.
                Label(noticeText ?: "内容暂未提供", size = 14, line = 24)
            }
        }
    }
}
