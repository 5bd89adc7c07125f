package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class MessageItemContent(
        private val items: List<NotificationItem>,
        private val store: YuBanStore,
        private val workspace: WorkspaceData,
        private val openedTaskId: MutableState<String?>,
        private val openedFocus: MutableState<Boolean>,
        private val opened: MutableState<Boolean>,
        private val menuTarget: MutableState<NotificationItem?>
) {
    @Composable
    fun LazyItemScope.MessageItem(index: Int) {
        val item = items[index]
        val onOpen =
                remember(store, workspace, item) {
                    messageOpenAction(
                            item = item,
                            store = store,
                            workspace = workspace,
                            openedTaskId = openedTaskId,
                            openedFocus = openedFocus,
                            opened = opened
                    )
                }
        val onMenu = remember(item) { messageMenuAction(item, menuTarget) }
        NotificationCard(item = item, onOpen = onOpen, onMenu = onMenu)
    }
}
