/*
 * Holds the workspace screen's one Compose-observed state and runs each user action as a coroutine
 * on the main dispatcher. Each action calls YuBanApi, turns every ApiResult case into a short
 * notice, and then either patches the Ready state in place or calls refreshNow to rebuild it from
 * the server. refreshNow loads the workspace and the mailbox in parallel, fills in pending
 * actions, and hides soft-deleted tasks. It then syncs or clears reminders depending on the
 * outcome. Soft deletes share pendingDelete and hiddenTaskIds, so the undo window and later
 * refreshes agree on which tasks stay hidden, while busyTaskId and bulkBusy each allow only one
 * operation of their kind at a time.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * YuBanStore 是客户端的状态枢纽。
 *
 * 它持有唯一状态 [state]（工作台加载态）和刷新互斥。所有变更走这里，
 * 所有 UI 从 [state] 派生。
 */
class YuBanStore(context: Context) {

    /**
     * Only the application context is kept, because it is what the reminder scheduler and notifier
     * calls receive, and it outlives any screen-level context passed in.
     */
    private val appContext = context.applicationContext
    val secure = YuBanSecureStore(context)
    /**
     * The api gets the same secure store instance that configure writes the base URL and token
     * into.
     */
    val api = YuBanApi(secure)

    /**
     * SupervisorJob keeps one failed action coroutine from cancelling the scope or the other
     * actions. Coroutine bodies resume on the main thread, so writes to the Compose state fields
     * and to the plain map and set below happen on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 工作台唯一状态。界面观察它。 */
    var state: WorkspaceState by mutableStateOf<WorkspaceState>(WorkspaceState.Loading)
        /**
         * Only this class replaces state. Every change builds a new Ready copy rather than
         * mutating lists, so Compose sees a new value.
         */
        private set

    /** 是否正在刷新。 */
    var refreshing by mutableStateOf(false)
        /**
         * Set to true at the start of refreshNow and back to false at its end.
         */
        private set

    /** 最近一次操作的短提示文案。 */
    var notice by mutableStateOf<String?>(null)

    /** 正在处理的任务 id，用于禁用按钮，避免重复提交。 */
    var busyTaskId by mutableStateOf<String?>(null)
        /**
         * A single slot for the whole store, not one per task: any non-null value makes
         * requestSourceLinks, decideAction and sendTaskMessage refuse work for every task.
         */
        internal set

    /** 批量操作正在执行，期间不接受新的批量操作。 */
    var bulkBusy by mutableStateOf(false)
        /**
         * Set synchronously in bulkTasks before its coroutine starts, and cleared before onDone
         * and the follow-up refresh.
         */
        internal set

    /** 任务项上点删除后进入的软删除等待区：任务 id -> (撤销计时器, 被隐藏的任务快照)。 */
    private val pendingDelete = mutableMapOf<String, Pair<Job, TaskItem>>()

    /** 被软删除隐藏的任务 id。下一次 refreshNow 重建 tasks 时用它过滤，
     *  避免自动刷新把尚未真正上报后端的任务重新抓回来。
     *  上报有结果后移除；用户撤销时也一并清除。 */
    private val hiddenTaskIds = mutableSetOf<String>()

    /** 保存或修改服务配置后重新加载。 */
    fun configure(baseUrl: String, token: String?) {
        // The settings are persisted before the refresh below, so the new load and the base URL
        // quoted in network error messages use them.
        secure.saveBaseUrl(baseUrl)
        secure.saveToken(token)
        // state is reset to Loading before refresh. A refresh that is already active is cancelled
        // so the new load uses the new settings.
        job?.cancel()
        // Resetting to Loading also empties previousMail in refreshNow, so mail from the old
        // server or token is not carried into the new Ready state.
        state = WorkspaceState.Loading
        // 令牌为空时清除提醒。
        if (token.isNullOrBlank()) YuBanReminderScheduler.clearOpenMuse(appContext)
        // job.cancel() makes isActive false straight away, so this call starts a fresh load
        // instead of being dropped by the guard in refresh.
        refresh()
    }

    /** 拉取工作台（互斥，避免并发刷新）。 */
    fun refresh() {
        // A second call while a load runs is dropped, not queued. Action methods call refreshNow
        // directly and do not pass through this check.
        if (job?.isActive == true) return
        job = scope.launch { refreshNow() }
    }

    /**
     * Holds only the most recent coroutine launched by refresh.
     */
    private var job: Job? = null

    /**
     * Suspends until both requests finish and state is rebuilt, so action coroutines that call it
     * update the screen before they continue.
     */
    suspend fun refreshNow() {
        refreshing = true
        // 把失败态先拉回加载。
        if (state is WorkspaceState.Failed) state = WorkspaceState.Loading

        // 工作台与邮件并行加载；邮件失败时沿用上次的邮件列表，不影响工作台。
        val previousMail = (state as? WorkspaceState.Ready)?.data?.mail.orEmpty()
        // coroutineScope returns only after both deferreds complete, so the two requests run
        // concurrently and the wait is the slower of the two.
        val (workspace, mail) = coroutineScope {
            val workspaceDeferred = async { api.workspace() }
            val mailDeferred = async { api.mailbox() }
            workspaceDeferred.await() to mailDeferred.await()
        }
        // Any non-Ok mailbox result keeps the previous list. If state was not Ready (for example
        // Failed and reset to Loading above), previousMail is empty, and so is the mail shown.
        val mailItems = (mail as? ApiResult.Ok)?.value ?: previousMail
        when (workspace) {
            is ApiResult.Ok -> {
                // The mail field from the workspace payload is always replaced by the separately
                // loaded or kept mail list.
                val merged = mergeActions(workspace.value).copy(mail = mailItems)
                // 过滤掉已软删除等待上报的任务，避免自动刷新把它们重新抓回来。
                val filtered = if (hiddenTaskIds.isEmpty()) merged
                else merged.copy(tasks = merged.tasks.filter { it.id !in hiddenTaskIds })
                // Example: the server returns tasks a, b, c while b is soft-deleted and waiting
                // for upload, so the Ready state shows only a and c.
                state = WorkspaceState.Ready(filtered)
            }
            // Each failure kind becomes a Failed state with its ErrorKind, and the reminder
            // handling below branches on that kind.
            ApiResult.NoToken -> state = WorkspaceState.Failed(
                "还没有填写煜办令牌。请到右上角设置里填入 Bearer 令牌。",
                ErrorKind.NoToken,
            )
            is ApiResult.Unauthorized -> state = WorkspaceState.Failed(
                "令牌无效或已过期，请到设置里重新填写。",
                ErrorKind.Unauthorized,
            )
            is ApiResult.NetworkError -> state = WorkspaceState.Failed(
                "连不上煜办（${secure.baseUrl()}）。请检查网络和服务地址。",
                ErrorKind.Network,
            )
            is ApiResult.HttpError -> state = WorkspaceState.Failed(
                "煜办返回 HTTP ${workspace.code}：${workspace.message}",
                ErrorKind.Http,
            )
        }
        // 刷新成功后把工作台数据同步给后台提醒。
        (state as? WorkspaceState.Ready)?.let {
            // runCatching keeps a reminder or notifier exception from aborting refreshNow before
            // refreshing is reset.
            runCatching { YuBanReminderScheduler.sync(appContext, it.data) }
            // 把新信息推成系统通知。
            runCatching { YuBanNotifier.notifyNew(appContext, it.data) }
        }
        // 网络或 HTTP 失败时按默认参数同步一次提醒。
        if (state is WorkspaceState.Failed &&
            (state as WorkspaceState.Failed).kind != ErrorKind.NoToken &&
            (state as WorkspaceState.Failed).kind != ErrorKind.Unauthorized) {
            // Network and HTTP failures still sync reminders, using the overload without workspace
            // data. Missing or rejected tokens clear them instead.
            runCatching { YuBanReminderScheduler.sync(appContext) }
        } else if ((state as? WorkspaceState.Failed)?.kind == ErrorKind.NoToken ||
            (state as? WorkspaceState.Failed)?.kind == ErrorKind.Unauthorized) {
            // 缺少令牌或令牌失效时清除提醒。
            runCatching { YuBanReminderScheduler.clearOpenMuse(appContext) }
        }
        refreshing = false
    }

    /** 工作台没带待确认动作、但有任务在等待确认时，单独拉取 actions。 */
    private suspend fun mergeActions(data: WorkspaceData): WorkspaceData {
        // mergeActions makes an extra request only when the payload has no actions and at least
        // one task has status "waiting_approval". Example: zero actions and one waiting task leads
        // to a call to workspaceActions, and an empty answer returns the data unchanged.
        if (data.actions.isNotEmpty()) return data
        if (data.tasks.none { it.status == "waiting_approval" }) return data
        val actions = api.workspaceActions()
        if (actions.isEmpty()) return data
        return data.copy(actions = actions)
    }

    /** 标记通知已读，成功后更新本地状态。 */
    fun markRead(id: String) {
        // Local state changes only after the server confirms. Notifications keep their old read
        // flag on any failure.
        scope.launch {
            val result = api.markRead(id)
            when (result) {
                is ApiResult.Ok -> {
                    // If state stopped being Ready while the request ran, a successful result is
                    // dropped, and the next refresh shows the server's value.
                    val ready = state as? WorkspaceState.Ready ?: return@launch
                    val updated = ready.data.notifications.map {
                        if (it.id == id) it.copy(read = true) else it
                    }
                    state = ready.copy(data = ready.data.copy(notifications = updated))
                }
                else -> notice = when (result) {
                    ApiResult.NoToken -> "请先在设置里填写令牌"
                    is ApiResult.Unauthorized -> "令牌无效或已过期"
                    is ApiResult.NetworkError -> "标记已读失败：网络不可用"
                    is ApiResult.HttpError -> "标记已读失败：HTTP ${result.code}"
                    is ApiResult.Ok -> null
                }
            }
        }
    }

    /** 删除一条通知，成功后从本地列表移除。 */
    fun deleteNotification(id: String) {
        // Removal is not optimistic. The list changes only on Ok, but the success notice is set
        // even if state is no longer Ready.
        scope.launch {
            val result = api.deleteNotification(id)
            when (result) {
                is ApiResult.Ok -> {
                    val ready = state as? WorkspaceState.Ready
                    if (ready != null) {
                        val updated = ready.data.notifications.filterNot { it.id == id }
                        state = ready.copy(data = ready.data.copy(notifications = updated))
                    }
                    notice = "消息已删除"
                }
                else -> notice = when (result) {
                    ApiResult.NoToken -> "请先在设置里填写令牌"
                    is ApiResult.Unauthorized -> "令牌无效或已过期"
                    is ApiResult.NetworkError -> "删除消息失败：网络不可用"
                    is ApiResult.HttpError -> "删除消息失败：HTTP ${result.code} ${result.message}"
                    is ApiResult.Ok -> null
                }
            }
        }
    }

    /** 先更新本地，再同步到服务器；失败时恢复未读。 */
    fun markMailRead(id: String) {
        // No request is sent when state is not Ready, the id is not in the mail list, or the mail
        // is already read.
        val ready = state as? WorkspaceState.Ready ?: return
        val item = ready.data.mail.firstOrNull { it.id == id } ?: return
        if (!item.unread) return
        // The flag is flipped before the request so the UI updates at once, and every failure path
        // below reverts it.
        setMailUnread(id, false)
        scope.launch {
            when (val result = api.markMailsRead(listOf(id))) {
                is ApiResult.Ok -> {
                    // An Ok transport result can still be a failure. A per-id entry with ok false
                    // reverts the flag and shows its reason, cut to 80 characters. Otherwise, read
                    // == 0 with a non-empty errors list reverts it and shows the first error.
                    val failed = result.value.results.firstOrNull { it.id == id && !it.ok }
                    if (failed != null) {
                        setMailUnread(id, true)
                        notice = failed.reason?.take(80) ?: "标记已读没有同步到邮箱"
                    } else if (result.value.read == 0 && result.value.errors.isNotEmpty()) {
                        setMailUnread(id, true)
                        notice = result.value.errors.first().take(80)
                    }
                }
                ApiResult.NoToken -> { setMailUnread(id, true); notice = "请先在设置里填写令牌" }
                is ApiResult.Unauthorized -> { setMailUnread(id, true); notice = "令牌无效或已过期" }
                is ApiResult.HttpError -> { setMailUnread(id, true); notice = "标记已读失败：HTTP ${result.code}" }
                is ApiResult.NetworkError -> { setMailUnread(id, true); notice = "标记已读失败：网络不可用" }
            }
        }
    }

    /**
     * Reads state afresh each time, so it patches whatever list is current. It does nothing if the
     * id is gone or state is not Ready.
     */
    private fun setMailUnread(mailId: String, unread: Boolean) {
        val ready = state as? WorkspaceState.Ready ?: return
        val updated = ready.data.mail.map { if (it.id == mailId) it.copy(unread = unread) else it }
        state = ready.copy(data = ready.data.copy(mail = updated))
    }

    /**
     * Returns early on an empty id set or a non-Ready state, leaving state untouched.
     */
    internal fun removeMails(ids: Collection<String>) {
        if (ids.isEmpty()) return
        val ready = state as? WorkspaceState.Ready ?: return
        val updated = ready.data.mail.filterNot { it.id in ids }
        state = ready.copy(data = ready.data.copy(mail = updated))
    }

    /** 逐封删除邮件，边删边回报进度。 */
    fun deleteMails(ids: List<String>, onProgress: (Int, Int) -> Unit = { _, _ -> }, onDone: (Int, Int, List<String>) -> Unit = { _, _, _ -> }) {
        // Duplicates and blank ids are dropped first. For example, ["a", "a", ""] becomes ["a"],
        // so progress counts only real requests.
        val targets = ids.distinct().filter { it.isNotBlank() }
        // With nothing to delete, onDone runs synchronously with zero counts and no coroutine is
        // started.
        if (targets.isEmpty()) { onDone(0, 0, emptyList()); return }
        scope.launch {
            var removed = 0
            var failed = 0
            val reasons = mutableListOf<String>()
            // Requests run one mail at a time, and a failure does not stop the loop. Each success
            // removes that mail locally at once, so removed + failed always equals targets.size.
            targets.forEachIndexed { index, mailId ->
                when (val result = api.deleteMails(listOf(mailId))) {
                    is ApiResult.Ok -> {
                        removed += 1
                        removeMails(listOf(mailId))
                    }
                    ApiResult.NoToken -> { failed += 1; reasons += "未填写令牌" }
                    is ApiResult.Unauthorized -> { failed += 1; reasons += "令牌无效或已过期" }
                    is ApiResult.HttpError -> { failed += 1; reasons += "HTTP ${result.code}" }
                    is ApiResult.NetworkError -> { failed += 1; reasons += "网络不可用" }
                }
                // For three targets, the calls are (1,3), (2,3) and (3,3), one after each request
                // whatever its outcome.
                onProgress(index + 1, targets.size)
            }
            // reasons holds one entry per failure, in request order.
            onDone(removed, failed, reasons)
        }
    }

    /** 对任务发送控制指令（暂停/恢复/取消/删除/完成），成功后刷新状态。 */
    fun control(taskId: String, action: String) {
        // There is no busy guard here, so repeated taps each send their own request.
        scope.launch {
            val result = api.control(taskId, action)
            when (result) {
                is ApiResult.Ok -> {
                    // An unrecognised action string still reports the generic submitted notice.
                    notice = when (action) {
                        "pause" -> "已暂停"
                        "resume" -> "已恢复"
                        "cancel" -> "已取消"
                        "delete" -> "已删除"
                        "complete" -> "已标记完成"
                        else -> "操作已提交"
                    }
                    // Task lists change only through this refresh, not by local patching.
                    refreshNow()
                }
                ApiResult.NoToken -> notice = "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
                is ApiResult.HttpError -> notice = "操作失败：HTTP ${result.code} ${result.message}"
                is ApiResult.NetworkError -> notice = "操作失败：网络不可用"
            }
        }
    }

    /** 对多个任务执行同一控制动作。 */
    fun bulkTasks(ids: List<String>, action: String, onDone: (Boolean) -> Unit = {}) {
        // A rejected call returns without invoking onDone, so the caller gets no callback for
        // empty input or a bulk call already running.
        if (ids.isEmpty() || bulkBusy) return
        bulkBusy = true
        scope.launch {
            val ok = when (val result = api.bulkTasks(ids, action)) {
                is ApiResult.Ok -> { notice = "批量操作已提交"; true }
                ApiResult.NoToken -> { notice = "请先在设置里填写令牌"; false }
                is ApiResult.Unauthorized -> { notice = "令牌无效或已过期"; false }
                is ApiResult.HttpError -> { notice = "批量操作失败：HTTP ${result.code} ${result.message}"; false }
                is ApiResult.NetworkError -> { notice = "批量操作失败：网络不可用"; false }
            }
            // bulkBusy is cleared and onDone called before the refresh, so the caller is not held
            // up by the reload.
            bulkBusy = false
            onDone(ok)
            if (ok) refreshNow()
        }
    }

    /** 读取单个任务的详情，失败时返回 null。 */
    suspend fun loadTask(taskId: String): TaskItem? =
        (api.task(taskId) as? ApiResult.Ok)?.value

    private companion object {
        /** 软删除的撤销窗口（毫秒）。 */
        const val DELETE_UNDO_MS = 4_500L
    }

    /**
     * 软删除任务：立即从列表移除（不等网络），并进入 [DELETE_UNDO_MS]
     * 的撤销等待。期间调用 [undoSoftDelete] 可恢复；窗口走完才真正上报删除。
     */
    fun softDeleteTask(task: TaskItem) {
        // A second soft delete of a task already waiting in the undo window is ignored.
        if (pendingDelete.containsKey(task.id)) return
        // Outside Ready, nothing is hidden and no timer starts.
        val ready = state as? WorkspaceState.Ready ?: return
        // 把任务 id 记入隐藏集合，后续任何 refreshNow 都会据此过滤。
        hiddenTaskIds += task.id
        // 先从界面移除，给用户即时反馈。
        val kept = ready.data.tasks.filterNot { it.id == task.id }
        state = ready.copy(data = ready.data.copy(tasks = kept))

        // delay is cancellable, so undoSoftDelete cancelling the timer inside the window means no
        // delete request is ever sent.
        val timer = scope.launch {
            delay(DELETE_UNDO_MS)
            // 没被撤销：真正上报删除。等待区随之移除。
            pendingDelete.remove(task.id)
            when (val result = api.bulkTasks(listOf(task.id), "delete")) {
                is ApiResult.Ok -> { hiddenTaskIds -= task.id; notice = "已删除"; refreshNow() }
                ApiResult.NoToken -> { hiddenTaskIds -= task.id; notice = "请先在设置里填写令牌" }
                is ApiResult.Unauthorized -> { hiddenTaskIds -= task.id; notice = "令牌无效或已过期" }
                is ApiResult.HttpError -> { hiddenTaskIds -= task.id; notice = "删除失败：HTTP ${result.code} ${result.message}" }
                is ApiResult.NetworkError -> { hiddenTaskIds -= task.id; notice = "删除失败：网络不可用" }
            }
        }
        // The timer's first step is the delay, so it cannot remove this entry before it is stored
        // here.
        pendingDelete[task.id] = timer to task
    }

    /** 撤销一次软删除：取消待上报的删除并把任务重新放回列表。 */
    fun undoSoftDelete(taskId: String) {
        // Returns when nothing is pending, either because the window already ran out or the task
        // was never soft-deleted.
        val (timer, task) = pendingDelete.remove(taskId) ?: return
        timer.cancel()
        hiddenTaskIds -= taskId
        // The id is unhidden even if state is not Ready, so the next refresh can bring the task
        // back.
        val ready = state as? WorkspaceState.Ready ?: return
        // Skips re-inserting if a refresh has already put the task back, which would otherwise
        // show it twice.
        if (ready.data.tasks.any { it.id == task.id }) return
        // 重新插到列表顶部。
        state = ready.copy(data = ready.data.copy(tasks = listOf(task) + ready.data.tasks))
        notice = "已恢复"
    }

    /**
     * 请求补充原文链接：先向原任务追加请求；任务不接受追加（HTTP 错误）时，
     * 新建一个带原任务结果的补充任务。
     */
    fun requestSourceLinks(task: TaskItem, onDone: (Boolean) -> Unit = {}) {
        // Unlike decideAction and sendTaskMessage, a busy store still reports back, with
        // onDone(false).
        if (busyTaskId != null) { onDone(false); return }
        busyTaskId = task.id
        scope.launch {
            // Only an HttpError falls through to creating a new task. Every other failure ends the
            // request here.
            when (api.appendInput(task.id, "请把上面每条新闻的原文链接补给我")) {
                is ApiResult.Ok -> {
                    notice = "已请煜办补充原文链接"
                    refreshNow()
                    // busyTaskId is cleared only after the refresh, so the task stays disabled
                    // while the list reloads.
                    busyTaskId = null
                    onDone(true)
                    return@launch
                }
                ApiResult.NoToken -> {
                    notice = "请先在设置里填写令牌"; busyTaskId = null; onDone(false); return@launch
                }
                is ApiResult.Unauthorized -> {
                    notice = "令牌无效或已过期"; busyTaskId = null; onDone(false); return@launch
                }
                is ApiResult.NetworkError -> {
                    notice = "追加失败：网络不可用"; busyTaskId = null; onDone(false); return@launch
                }
                is ApiResult.HttpError -> {
                    // 任务不接受追加：改为新建补充任务。
                }
            }
            // The prefix takes 5 of the 40 characters, leaving at most 35 for the original title.
            val title = ("补充链接：" + task.title).take(40)
            // A null or blank result is replaced by a placeholder so the request text is never
            // left without a result section.
            val resultText = task.result?.takeIf { it.isNotBlank() } ?: "（无文字结果）"
            val request = "这是对任务「${task.title}」（原任务 id：${task.id}）的补充要求。\n" +
                "原任务结果：\n$resultText\n\n" +
                "请把上面每条新闻的原文链接补给我，逐条列出可点击的 http/https 原文地址。"
            when (val created = api.createTask(title, request)) {
                is ApiResult.Ok -> {
                    notice = "该任务不接受追加，已新建补充任务"
                    refreshNow()
                    busyTaskId = null
                    onDone(true)
                }
                ApiResult.NoToken -> { notice = "请先在设置里填写令牌"; busyTaskId = null; onDone(false) }
                is ApiResult.Unauthorized -> { notice = "令牌无效或已过期"; busyTaskId = null; onDone(false) }
                is ApiResult.HttpError -> { notice = "补充任务失败：HTTP ${created.code} ${created.message}"; busyTaskId = null; onDone(false) }
                is ApiResult.NetworkError -> { notice = "补充任务失败：网络不可用"; busyTaskId = null; onDone(false) }
            }
        }
    }

    /**
     * 向任务追加一条补充说明，成功后刷新一次。
     */
    fun appendInput(taskId: String, text: String) {
        // Blank text is ignored without a notice, and surrounding whitespace is trimmed before
        // sending.
        if (text.isBlank()) return
        scope.launch {
            when (val result = api.appendInput(taskId, text.trim())) {
                is ApiResult.Ok -> { notice = "指令已追加"; refreshNow() }
                ApiResult.NoToken -> notice = "请先在设置里填写令牌"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期"
                is ApiResult.HttpError -> notice = "追加失败：HTTP ${result.code} ${result.message}"
                is ApiResult.NetworkError -> notice = "追加失败：网络不可用"
            }
        }
    }

    /**
     * 决策动作。
     * - 有后端 [action]：确认走 approve，拒绝走 deny 并随后取消任务。
     * - 无后端动作（action == null）：拒绝退化为取消任务（control cancel）；
     *   确认只给出提示。
     */
    fun decideAction(task: TaskItem, action: ActionItem?, approve: Boolean, onDone: (Boolean) -> Unit = {}) {
        if (action != null) {
            // A busy store returns without calling onDone.
            if (busyTaskId != null) return
            busyTaskId = task.id
            scope.launch {
                val decision = if (approve) "approve" else "deny"
                // The action's id and hash are both sent with the decision.
                when (val result = api.decide(action.id, action.hash, decision)) {
                    is ApiResult.Ok -> {
                        // On deny, the decision still counts as a success and onDone(true) runs
                        // even if the follow-up cancel fails. Only the notice reports the cancel
                        // outcome.
                        if (approve) {
                            notice = "已确认，任务继续执行"
                        } else {
                            // 拒绝后顺带取消任务。
                            notice = when (val cancelled = api.control(task.id, "cancel")) {
                                is ApiResult.Ok -> "已取消任务"
                                ApiResult.NoToken -> "动作已拒绝，但没填令牌，任务未取消"
                                is ApiResult.Unauthorized -> "动作已拒绝，但令牌失效，任务未取消"
                                is ApiResult.HttpError -> "动作已拒绝，取消任务失败：HTTP ${cancelled.code}"
                                is ApiResult.NetworkError -> "动作已拒绝，取消任务失败：网络不可用"
                            }
                        }
                        // The order is refresh, then clear busyTaskId, then onDone, so the buttons
                        // stay disabled until the new state is shown.
                        refreshNow()
                        busyTaskId = null
                        onDone(true)
                    }
                    ApiResult.NoToken -> { notice = "请先在设置里填写令牌"; busyTaskId = null; onDone(false); return@launch }
                    is ApiResult.Unauthorized -> { notice = "令牌无效或已过期"; busyTaskId = null; onDone(false); return@launch }
                    is ApiResult.HttpError -> { notice = "${if (approve) "确认" else "拒绝"}失败：HTTP ${result.code} ${result.message}"; busyTaskId = null; onDone(false); return@launch }
                    is ApiResult.NetworkError -> { notice = "${if (approve) "确认" else "拒绝"}失败：网络不可用"; busyTaskId = null; onDone(false); return@launch }
                }
            }
            return
        }
        // 没有待确认动作时，拒绝即取消任务。
        if (!approve) {
            // Without a backend action, deny becomes a plain cancel guarded by the same busy slot.
            if (busyTaskId != null) return
            busyTaskId = task.id
            scope.launch {
                val cancelled = api.control(task.id, "cancel")
                notice = when (cancelled) {
                    is ApiResult.Ok -> "已取消任务"
                    ApiResult.NoToken -> "请先在设置里填写令牌"
                    is ApiResult.Unauthorized -> "令牌无效或已过期"
                    is ApiResult.HttpError -> "取消失败：HTTP ${cancelled.code} ${cancelled.message}"
                    is ApiResult.NetworkError -> "取消失败：网络不可用"
                }
                busyTaskId = null
                // onDone reports whether the cancel succeeded. busyTaskId is cleared
                // before the refresh.
                onDone(cancelled is ApiResult.Ok)
                refreshNow()
            }
            return
        }
        // Approving without an action sends no request and only asks the user to refresh.
        notice = "暂时读不到待确认动作，请下拉刷新后重试"
        onDone(false)
    }

    /**
     * 在任务详情里给任务发一条消息：等输入的作答，已完结的新建关联任务，其余追加（sendTaskMessageInternal）。
     */
    fun sendTaskMessage(task: TaskItem, text: String, onDone: (Boolean) -> Unit = {}) {
        val clean = text.trim()
        // Blank input is rejected with a notice and onDone(false) before the busy check. A busy
        // store returns without calling onDone.
        if (clean.isBlank()) { notice = "先写点内容再发送"; onDone(false); return }
        if (busyTaskId != null) return
        busyTaskId = task.id
        // The trimmed text is passed on, not the raw input.
        scope.launch { sendTaskMessageInternal(task, clean, onDone) }
    }

    /** 连通性测试：健康端点 + 一次工作台拉取。 */
    suspend fun testConnection(): String {
        val parts = mutableListOf<String>()
        // NoToken and Unauthorized produce the same health message.
        when (val health = api.health()) {
            is ApiResult.Ok -> parts += "服务在线 · ${health.value.mode} · 助理${if (health.value.agentConfigured) "已配置" else "未配置"}"
            is ApiResult.Unauthorized, ApiResult.NoToken -> parts += "健康检查未授权"
            is ApiResult.HttpError -> parts += "健康检查 HTTP ${health.code}"
            is ApiResult.NetworkError -> parts += "健康检查失败：${health.message}"
        }
        // The stored token is checked directly, so an empty token skips the workspace request
        // entirely.
        if (secure.token().isNullOrBlank()) {
            parts += "令牌为空，填入后才会加载任务和消息。"
        } else {
            when (val ws = api.workspace()) {
                is ApiResult.Ok -> parts += "数据正常：${ws.value.tasks.size} 个任务，${ws.value.notifications.size} 条消息。"
                is ApiResult.Unauthorized -> parts += "令牌无效或已过期。"
                is ApiResult.HttpError -> parts += "数据接口 HTTP ${ws.code}：${ws.message}"
                is ApiResult.NetworkError -> parts += "数据接口失败：${ws.message}"
                ApiResult.NoToken -> parts += "令牌为空。"
            }
        }
        // One line per check, in order: health first, then data.
        return parts.joinToString("\n")
    }
}
