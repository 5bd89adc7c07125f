/*
 * Shows the workspace's notifications newest first and routes each one to the view that fits it.
 * openNotification marks an item read and then picks one of three targets: the caller's link
 * handler for approvals and agents, the task sheet when a matching task exists, or a dialog with
 * the body. It takes the same `openedTaskId`, `openedFocus` and `opened` states that the screen
 * passes to MessageItemContent. Long press records the item and its on-screen Rect in
 * `menuTarget`, and the anchored menu is placed from that. Each of the three overlays after the
 * list is shown while its state is non-null and clears that state on dismiss.
 */
package app.garvimex.yuban

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Dot
import app.garvimex.ui.verify.RsCard

/** 消息页：煜办推来的通知，点开看正文或对应任务，长按标已读 / 删除。 */
@Composable
fun YuBanMessagesScreen(store: YuBanStore, onOpenLink: (NotificationItem) -> Unit = {}, onSettings: () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    // A non-null id shows TaskDetailSheet. `openedFocus` is handed to the sheet with it and is
    // true only when the task is waiting for input.
    val openedTaskId = remember { mutableStateOf<String?>(null) }
    val openedFocus = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf<NotificationItem?>(null) }
    // Holds the long-pressed notification and the Rect used to place its menu.
    val menuTarget = remember { mutableStateOf<Pair<NotificationItem, Rect>?>(null) }
    // Fetches only while the store is still Loading, the same rule as the other pages.
    LaunchedEffect(store) { if (store.state is WorkspaceState.Loading) store.refresh() }
    NoticeSnackbar(store, snackbar)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { PageHeader("消息", "煜办推来的通知", onSettings) }
            when (val state = store.state) {
                WorkspaceState.Loading -> item { EmptyBlock("正在加载…", "正在连接煜办。") }
                is WorkspaceState.Failed -> item { EmptyBlock("没能加载", state.message, "重试") { store.refresh() } }
                is WorkspaceState.Ready -> {
                    // Sorted on each recomposition of the list with NewestFirstComparator; the
                    // store's list itself is not reordered.
                    val items = state.data.notifications.sortedWith(NewestFirstComparator())
                    if (items.isEmpty()) item { EmptyBlock("没有消息", "煜办有新消息时会出现在这里。") }
                    val content = MessageItemContent(items, store, state.data, openedTaskId, openedFocus, opened, menuTarget, onOpenLink)
                    // Keyed by notification id, so deleting one item does not rebind the rows
                    // below it.
                    items(items.size, key = { items[it].id }) { index ->
                        with(content) { MessageItem(index) }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // `listOfNotNull` drops the null entry, so "标为已读" appears only for unread items and "删除" is
    // always offered. Dismissing the menu clears `menuTarget`.
    menuTarget.value?.let { (item, anchor) ->
        YbAnchoredMenu(
            anchor,
            listOfNotNull(
                if (!item.read) YbMenuEntry("标为已读") { store.markRead(item.id) } else null,
                YbMenuEntry("删除", danger = true) { store.deleteNotification(item.id) },
            ),
        ) { menuTarget.value = null }
    }
    // Used for notifications with no link and no matching task; the body goes through YuBanRich
    // instead of plain Text.
    opened.value?.let { item ->
        AlertDialog(
            onDismissRequest = { opened.value = null },
            confirmButton = { TextButton(onClick = { opened.value = null }) { Text("好") } },
            title = { Text(item.title) },
            text = { YuBanRich(item.body) },
        )
    }
    openedTaskId.value?.let { id -> TaskDetailSheet(store, id, openedFocus.value) { openedTaskId.value = null } }
}

/** 点开一条通知：标为已读；带审批或 Agent 的交给 [onOpenLink]；有对应任务就打开任务，否则展示正文。 */
internal fun openNotification(
    store: YuBanStore,
    workspace: WorkspaceData,
    openedTaskId: MutableState<String?>,
    openedFocus: MutableState<Boolean>,
    opened: MutableState<NotificationItem?>,
    item: NotificationItem,
    onOpenLink: (NotificationItem) -> Unit = {},
) {
    // Marking read happens first, so even notifications handed to `onOpenLink` end up read.
    if (!item.read) store.markRead(item.id)
    // An approval or agent id sends the item to the caller and ends here; the task lookup and body
    // dialog are skipped.
    if (item.approvalId != null || item.agentId != null) return onOpenLink(item)
    // The task is looked up only in the workspace data passed in. When none has `item.taskId`, the
    // body dialog is shown instead.
    val task = workspace.tasks.firstOrNull { it.id == item.taskId }
    if (task != null) {
        openedTaskId.value = task.id
        // Example: a task with status "waiting_input" opens the sheet with focus true; "succeeded"
        // opens it with focus false.
        openedFocus.value = task.status == "waiting_input"
    } else {
        opened.value = item
    }
}

/**
 * The whole card is pressable. Tap calls `onOpen`, and long press passes the card's bounds to
 * `onMenu` for placing the menu.
 */
@Composable
internal fun NotificationCard(item: NotificationItem, onOpen: () -> Unit, onMenu: (Rect) -> Unit) {
    val c = Rs.colors
    RsCard(modifier = Modifier.ybPressable(onOpen, onMenu), padding = PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The accent dot and its spacer appear only for unread items.
            if (!item.read) {
                Dot(c.accent)
                Spacer(Modifier.width(8.dp))
            }
            Text(item.title, color = c.text, style = RsType.headline, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            item.createdAt?.let { Text(formatIso(it), color = c.textTertiary, style = RsType.caption) }
        }
        // A blank body leaves out the preview line; otherwise up to three lines are shown.
        if (item.body.isNotBlank()) {
            Text(
                item.body,
                color = c.textSecondary,
                style = RsType.subhead,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
