/*
 * Builds the lazy-list row for one notification. It looks up the item by index, makes an open
 * action and a menu setter, and hands both to a notification card. The shared state holders and
 * link callback are passed through, so opening any card or its menu writes the same screen state.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

internal class MessageItemContent(
        private val items: List<NotificationItem>,
        private val store: YuBanStore,
        private val workspace: WorkspaceData,
        private val openedTaskId: MutableState<String?>,
        private val openedFocus: MutableState<Boolean>,
        private val opened: MutableState<NotificationItem?>,
        private val menuTarget: MutableState<Pair<NotificationItem, Rect>?>,
        private val onOpenLink: (NotificationItem) -> Unit,
) {
    @Composable
    fun LazyItemScope.MessageItem(index: Int) {
        // The index must be within items; an out-of-range index throws.
        val item = items[index]
        // Rebuilt only when store, workspace or the item changes, so recomposition otherwise
        // reuses it.
        val onOpen =
                remember(store, workspace, item) {
                    MessageOpenAction(
                            n = item,
                            store = store,
                            workspace = workspace,
                            openedTaskId = openedTaskId,
                            openedFocus = openedFocus,
                            opened = opened,
                            onOpenLink = onOpenLink,
                    )
                }
        val onMenu = remember(item) { MessageMenuTargetSetter(item, menuTarget) }
        NotificationCard(item = item, onOpen = onOpen, onMenu = onMenu)
    }
}
