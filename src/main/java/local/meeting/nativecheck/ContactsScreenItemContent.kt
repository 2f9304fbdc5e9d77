/*
 * Renders one row of a lazy contacts list for the account string at a given index. Safety state
 * decides whether the account is marked blocked, whether the row can be clicked, whether the
 * chevron and invitation entry appear, and whether peer actions are shown. When the safety view
 * model is null, every account counts as reachable and no peer actions appear. Both callbacks
 * receive the account string itself.
 */
package local.meeting.nativecheck

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * The list and callbacks are fixed per instance, and `invoke` is called once per lazy item index.
 */
internal class ContactsScreenItemContent(
    private val items: List<String>,
    private val safety: AccountSafetyViewModel?,
    private val invitationSnapshot: MeetingInvitationsSnapshot?,
    private val onSelectPeer: (String) -> Unit,
    private val onInvite: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within `items`, or this lookup throws.
        val account = items[index]
        // The `== true` comparison makes a null view model count as not blocked.
        val isBlocked = safety?.isBlocked(account) == true
        // With a null view model this is false, so `canCommunicate` is true and the row stays
        // clickable.
        val cannotCommunicate = safety != null && !safety.canCommunicate(account)
        val canCommunicate = !cannotCommunicate
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Ui.surface)
                .padding(end = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The click lambda is remembered and keyed on the callback and the account, so it
                // is rebuilt only when one of them changes.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .testTag("contacts_row_$account")
                        .heightIn(min = 68.dp)
                        .clickable(
                            enabled = canCommunicate,
                            role = Role.Button,
                            onClick = remember(onSelectPeer, account) { { onSelectPeer(account) } },
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ContactAvatar(size = 40)
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        Label(accountLabel(account), size = 16, line = 22)
                        // The secondary label is shown only for blocked accounts, beneath the
                        // account label.
                        if (isBlocked) Label("已屏蔽", size = 12, line = 18, color = ContactSecondary)
                    }
                    if (!cannotCommunicate) {
                        UiIcon(
                            key = "chevron_right",
                            tint = Ui.sub,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }
                if (safety != null) {
                    SafetyPeerActions(
                        safety = safety,
                        targetId = account,
                    )
                }
            }
            if (!cannotCommunicate) {
                // The invitation entry appears only for reachable accounts, and only when a
                // snapshot exists with a non-null `selectedTitle`.
                invitationSnapshot
                    ?.takeIf { it.selectedTitle != null }
                    ?.let {
                        InvitationEntry(
                            snapshot = it,
                            displayName = account,
                            onStart = remember(onInvite, account) { { onInvite(account) } },
                        )
                    }
            }
            // The 66dp inset equals 14dp row padding plus the 40dp avatar plus 12dp text padding,
            // so the divider lines up with the label column.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 66.dp)
                    .height(1.dp)
                    .background(Ui.line),
            )
        }
    }
}
