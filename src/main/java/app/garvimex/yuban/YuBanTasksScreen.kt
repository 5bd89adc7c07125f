/*
 * Shows the task list from YuBanStore.state in a LazyColumn and keeps the page's passing UI state
 * locally: selection mode, the selected ids, the task whose detail sheet is open, and the
 * long-press menu target. The menu and the detail sheet are drawn after the list and appear
 * whenever their state is non-null; dismissing them clears it. Store notices arrive through
 * store.notice, which NoticeSnackbar and TaskDetailSheet each consume by setting it back to null.
 * Swipe deletion goes through deleteTodoWithUndo, which removes the task at once and offers an
 * undo.
 */
package app.garvimex.yuban

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.Pill
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 待办页：任务列表、多选批量操作、长按菜单、左滑删除（可撤销）和任务详情。 */
@Composable
fun YuBanTodoScreen(store: YuBanStore, onSettings: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val selecting = remember { mutableStateOf(false) }
    // Holds task ids in a snapshot list, so the selection count in SelectionBar redraws as ids are
    // added or removed.
    val selected = remember { mutableStateListOf<String>() }
    val openedId = remember { mutableStateOf<String?>(null) }
    // Passed to the detail sheet as focus, where it only changes the composer's placeholder.
    val focusOpened = remember { mutableStateOf(false) }
    val menuTarget = remember { mutableStateOf<TaskMenuTarget?>(null) }
    // Keyed on the store, and refreshes only while the state is still Loading, so coming back to a
    // page that already has data does not reload it.
    LaunchedEffect(store) { if (store.state is WorkspaceState.Loading) store.refresh() }
    NoticeSnackbar(store, snackbar)

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { PageHeader("待办", "煜办任务 · 长按多选或打开菜单", onSettings) }
            when (val state = store.state) {
                WorkspaceState.Loading -> item { EmptyBlock("正在加载…", "正在连接煜办。") }
                is WorkspaceState.Failed -> item {
                    // Without a token the button leads to settings; for any other failure it
                    // retries with refresh.
                    EmptyBlock("没能加载", state.message, if (state.kind == ErrorKind.NoToken) "去设置" else "重试",
                        if (state.kind == ErrorKind.NoToken) onSettings else ({ store.refresh() }))
                }
                is WorkspaceState.Ready -> {
                    val tasks = state.data.tasks
                    if (selecting.value) item { SelectionBar(store, selecting, selected) }
                    if (tasks.isEmpty()) item { EmptyBlock("没有任务", "在电脑或对话里交给煜办一件事，它会出现在这里。") }
                    val content = TodoItemContent(
                        tasks, store, scope, selecting, snackbar, selected, state, openedId, focusOpened, menuTarget,
                    )
                    items(tasks.size, key = TodoItemsKey({ it.id }, tasks)) { index -> content(this, index) }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    menuTarget.value?.let { target ->
        YbAnchoredMenu(target.anchor, taskMenuEntries(store, target, selecting, selected)) { menuTarget.value = null }
    }
    openedId.value?.let { id ->
        TaskDetailSheet(store, id, focusOpened.value) { openedId.value = null }
    }
}

/** Shows each new store notice once as a snackbar. */
@Composable
internal fun NoticeSnackbar(store: YuBanStore, snackbar: SnackbarHostState) {
    val notice = store.notice
    val scope = rememberCoroutineScope()
    LaunchedEffect(notice) {
        if (notice != null) {
            // Clearing marks the notice as consumed, so the same text set again later counts as
            // new and shows again.
            store.notice = null
            // Clearing the notice restarts this effect, so the snackbar runs in the page's scope, not the effect's.
            scope.launch { snackbar.showSnackbar(notice) }
        }
    }
}

@Composable
private fun SelectionBar(store: YuBanStore, selecting: MutableState<Boolean>, selected: MutableList<String>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("已选 ${selected.size}", color = Rs.colors.textSecondary, style = RsType.subhead, modifier = Modifier.weight(1f))
        listOf("complete" to "完成", "cancel" to "取消", "delete" to "删除").forEach { (action, label) ->
            Pill(label, filled = action == "complete") {
                // The ids are copied before the call. The selection is cleared and selection mode
                // left only when the store reports success, so after a failure the same ids stay
                // selected.
                store.bulkTasks(selected.toList(), action) { ok -> if (ok) { selected.clear(); selecting.value = false } }
            }
        }
        Pill("退出", filled = false) { selected.clear(); selecting.value = false }
    }
}

/**
 * Builds the long-press menu for one task. Continue appears only for paused tasks and pause only
 * for active ones. Approve and reject appear when there is a pending action or the task is waiting
 * for approval. Multi-select and delete are always added.
 */
private fun taskMenuEntries(
    store: YuBanStore,
    target: TaskMenuTarget,
    selecting: MutableState<Boolean>,
    selected: MutableList<String>,
): List<YbMenuEntry> {
    val task = target.task
    return buildList {
        if (task.status == "paused") add(YbMenuEntry("继续") { store.control(task.id, "resume") })
        if (task.isActive) add(YbMenuEntry("暂停") { store.control(task.id, "pause") })
        if (target.action != null || task.status == "waiting_approval") {
            // target.action may be null here when only the status asks for approval; it is passed
            // on unchanged.
            add(YbMenuEntry("批准") { store.decideAction(task, target.action, approve = true) })
            add(YbMenuEntry("拒绝", danger = true) { store.decideAction(task, target.action, approve = false) })
        }
        // Entering selection mode starts over with just this task selected.
        add(YbMenuEntry("多选") { selecting.value = true; selected.clear(); selected.add(task.id) })
        // Unlike swipe deletion, the menu's delete offers no undo snackbar.
        add(YbMenuEntry("删除", danger = true) { store.softDeleteTask(task) })
    }
}

/** 左滑删除：先从列表拿掉，给一个可撤销的提示，撤销窗口过后才真正删除。 */
internal fun deleteTodoWithUndo(store: YuBanStore, scope: CoroutineScope, snackbar: SnackbarHostState, task: TaskItem) {
    // The task is removed before the snackbar appears, so the row disappears at once.
    store.softDeleteTask(task)
    scope.launch {
        val result = snackbar.showSnackbar("已删除「${task.title}」", actionLabel = "撤销", duration = SnackbarDuration.Short)
        // Only a tap on the undo action restores the task. A timeout or a swipe-away returns
        // Dismissed and leaves the task soft-deleted.
        if (result == SnackbarResult.ActionPerformed) store.undoSoftDelete(task.id)
    }
}

/** 任务详情：状态、结果、待确认动作、追加消息。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TaskDetailSheet(store: YuBanStore, taskId: String, focus: Boolean, onDismiss: () -> Unit) {
    val c = Rs.colors
    // data is null unless the store is Ready, and listed is null when the task is not in the
    // current list.
    val data = (store.state as? WorkspaceState.Ready)?.data
    val listed = data?.tasks?.firstOrNull { it.id == taskId }
    // Remembered per taskId and seeded from the list, so the sheet has something to show before
    // the detail load finishes.
    var task by remember(taskId) { mutableStateOf(listed) }
    // Once an action has ended, the store's refreshed list holds the task's new state; the sheet follows it as the list does.
    LaunchedEffect(listed) { listed?.let { task = it } }
    // Loads the task once per id. A null result keeps the current value, and a later change to
    // listed replaces whatever the load supplied.
    LaunchedEffect(taskId) { store.loadTask(taskId)?.let { task = it } }
    // The draft is keyed on taskId, so opening another task starts with an empty field.
    var input by remember(taskId) { mutableStateOf("") }
    // The sheet covers the page's snackbar, so it shows the store's notices itself. The page may
    // clear a notice at once, so the sheet keeps the last one it saw.
    val latest = store.notice
    var notice by remember(taskId) { mutableStateOf<String?>(null) }
    // The sheet's own notice is only ever replaced by a newer one; it is never cleared while the
    // sheet stays on the same task.
    LaunchedEffect(latest) { if (latest != null) { notice = latest; store.notice = null } }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.background) {
        val current = task
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp)) {
            // Reached when the task is neither listed nor loaded; return@Column skips the rest of
            // the sheet.
            if (current == null) {
                EmptyBlock("任务不见了", "它可能已被删除。")
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(current.title, color = c.text, style = RsType.title, modifier = Modifier.weight(1f))
                StatusChip(current.statusLabel, statusColor(current.status))
            }
            if (current.prompt.isNotBlank()) {
                Text(current.prompt, color = c.textSecondary, style = RsType.subhead, modifier = Modifier.padding(top = 8.dp))
            }
            // The question is shown only while the task is waiting for input.
            current.question?.takeIf { current.status == "waiting_input" }?.let {
                Text("煜办在问：$it", color = c.warning, style = RsType.body, modifier = Modifier.padding(top = 12.dp))
            }
            current.result?.takeIf { it.isNotBlank() }?.let {
                YuBanRich(it, modifier = Modifier.padding(top = 12.dp))
            }
            current.error?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = c.critical, style = RsType.subhead, modifier = Modifier.padding(top = 12.dp))
            }
            // Null when data is null or pendingActionFor finds nothing. Approve and reject may
            // still show when the status alone asks for approval.
            val action = data?.pendingActionFor(current)
            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (action != null || current.status == "waiting_approval") {
                    Pill("批准", filled = true) { store.decideAction(current, action, approve = true) }
                    Pill("拒绝", filled = false) { store.decideAction(current, action, approve = false) }
                }
                if (current.isActive) Pill("暂停", filled = false) { store.control(current.id, "pause") }
                if (current.status == "paused") Pill("继续", filled = false) { store.control(current.id, "resume") }
                if (current.isFinished) Pill("要原文链接", filled = false) { store.requestSourceLinks(current) }
            }
            notice?.let { Text(it, style = RsType.caption, color = c.accent, modifier = Modifier.padding(top = 8.dp)) }
            Column(Modifier.padding(top = 16.dp)) {
                YuBanComposerBlock(
                    value = input,
                    placeholder = if (focus) "补充煜办需要的信息" else "给这个任务追加一句",
                    label = "发送",
                    busy = store.busyTaskId == current.id,
                    onValueChange = { input = it },
                    onSend = { store.sendTaskMessage(current, input) { ok -> if (ok) input = "" } },
                )
            }
        }
    }
}
