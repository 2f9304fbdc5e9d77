/*
 * Composition locals for account labels and invites; accountLabel tries the provided map first,
 * then a six-digit id, then fixed placeholder text.
 */
package local.meeting.nativecheck

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf

internal val LocalDisplayAccounts = compositionLocalOf<Map<String, String>> { emptyMap() }

internal val LocalInviteAccount = compositionLocalOf<(String) -> Unit> { {} }

internal val LocalInviteAccountStatus = compositionLocalOf { "" }

@Composable
internal fun accountLabel(id: String): String =
    LocalDisplayAccounts.current[id] ?: id.takeIf { it.matches(Regex("[0-9]{6}")) }
        ?: "账号待同步"
