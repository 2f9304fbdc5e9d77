/*
 * Renders a full-screen document page for a PrivacyPolicy: a fixed header with a back action, a
 * divider, then a scrolling body. The body shows either the policy's metadata and sections or a
 * centered placeholder, depending on policy.configured. PrivacyPolicyScreen only fixes the title
 * and delegates to DocumentScreen, which callers can also use with another title. Both the system
 * back gesture and the header route to the same onBack.
 */
package local.meeting.nativecheck

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PrivacyPolicyScreen(policy: PrivacyPolicy, onBack: () -> Unit) {
    // The title string is reused in the header, in the configured heading and inside the
    // placeholder sentence.
    DocumentScreen("隐私政策", policy, onBack)
}

@Composable
fun DocumentScreen(title: String, policy: PrivacyPolicy = PrivacyPolicy(), onBack: () -> Unit) {
    // Routes system back to the same callback as the header, so both exits leave the screen the
    // same way.
    BackHandler(onBack = onBack)
    // The safeDrawing insets keep the header and content clear of system bars and cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ui.surface)
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        UiHeader(title, onBack)
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ui.line))
        // Only this inner column scrolls, so the header and divider stay pinned while the body
        // moves.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
            if (policy.configured) {
            Spacer(Modifier.height(24.dp))
            Label(
                title,
                Modifier
                    .testTag("privacy_title")
                    .semantics { heading() },
                24,
                32,
                bold = true,
            )
            // With version "1.0", this reads "版本：1.0 · " followed by the effective date.
            Label(
                "版本：${policy.version} · ${policy.effectiveDate}",
                Modifier
                    .padding(vertical = 16.dp)
                    .testTag("privacy_metadata"),
                12,
                20,
                color = Ui.sub,
            )
            Label("${policy.productName} · ${policy.operator} · ${policy.contact}", color = Ui.sub)
            // Sections render in list order, each as a heading plus body; an empty list leaves
            // only the title and metadata. Body tags come from section.id, so duplicate ids
            // produce duplicate tags.
            policy.sections.forEach { section ->
                Label(
                    section.title,
                    Modifier
                        .padding(top = 24.dp, bottom = 8.dp)
                        .semantics { heading() },
                    18,
                    26,
                    bold = true,
                )
                Label(
                    section.body,
                    Modifier.testTag("privacy_section_${section.id}"),
                    16,
                    28,
                )
            }
            } else {
                // Placeholder shown when the policy is not configured, pushed 112dp down and
                // centered horizontally.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 112.dp)
                        .testTag("privacy_status"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(80.dp).clip(CircleShape).background(Ui.tint),
                        contentAlignment = Alignment.Center,
                    ) {
                        StitchAsset(R.drawable.stitch_9_4, Modifier.size(44.dp), Ui.blue)
                    }
                    Label("内容暂未提供", Modifier.padding(top = 20.dp), 20, 30, weight = FontWeight.Medium)
                    // Caps the message width at 280dp so longer titles wrap rather than span the
                    // screen.
                    Box(Modifier.widthIn(max = 280.dp).padding(top = 12.dp), contentAlignment = Alignment.Center) {
                        Label(
                            "当前暂无可供阅读的${title}正文。",
                            Modifier.testTag("privacy_no_consent"),
                            14,
                            22,
                            color = Ui.sub,
                        )
                    }
                }
            }
        }
    }
}
