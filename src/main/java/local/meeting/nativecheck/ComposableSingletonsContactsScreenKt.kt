package local.meeting.nativecheck

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$ContactsScreenKt` {
  /**
   * The card body below is read only when this item composes, after the object has finished
   * initializing, so it is already set despite being declared later.
   */
  internal val `lambda$-1800883653`: @Composable LazyItemScope.() -> Unit = {
    ContactCard(
      tag = "contacts_loading",
      content = `lambda$515713996`, 
    )
  }

  internal val `lambda$515713996`: @Composable ColumnScope.() -> Unit = {
    Label(
      value = "正在加载…",
      color = ContactSecondary,
    )
  }

  /**
   * Tagged contacts_empty so UI tests can locate the empty state.
   */
  internal val `lambda$-1667340834`: @Composable LazyItemScope.() -> Unit = {
    UiEmpty(
      title = "一起沟通的伙伴",
      subtitle = "使用对方的账号添加联系人。",
      icon = "members",
      modifier = Modifier.testTag("contacts_empty"),
    )
  }

  internal val `lambda$-163130639`: @Composable () -> Unit = {
  }

  internal val `lambda$1637825823`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(16.dp))
  }
}
