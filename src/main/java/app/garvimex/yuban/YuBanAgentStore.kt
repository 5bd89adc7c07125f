/*
 * Builds the agent screens' state from YuBanAgentsApi. refreshNow fetches the agent list, then
 * loads tasks and approvals for one selected agent, or for all of them. On a 404 it falls back to
 * the legacy task API, and on failure it shows the previous or cached roster. The selected agent
 * id persists in SharedPreferences and seeds the default choice on every refresh and offline read.
 * Opening an agent loads its detail, tasks, files, audit and tiers in parallel. Approval taps pass
 * through ApprovalGate, which is seeded from server and cached statuses, and each outcome is
 * written to approvalUi, the roster and the Room cache.
 */
package app.garvimex.yuban

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Compose state behind the Agent pages: the roster, the opened agent's detail and
 * approval decisions, backed by a Room cache for offline display.
 */
class YuBanAgentStore(
    context: Context,
    internal val api: YuBanAgentsApi,
    private val dbProvider: () -> YubanChatDatabase? = {
        runCatching { YubanChatDatabase.get(context) }.getOrNull()
    },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Only the application context is kept, so the store does not hold on to the Context it was
    // given.
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // SupervisorJob keeps one failed launch from cancelling the others. Main.immediate puts every
    // Compose state write on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Tracks the one roster load in flight: refresh skips while it runs, and selectAgent cancels
    // and replaces it.
    private var rosterJob: Job? = null
    private var detailJob: Job? = null

    // The callback ignores its middle two arguments. It records the decided status in the agent
    // cache, and any database error is swallowed.
    val gate = ApprovalGate(
        api,
        now,
        { id, _, _, status -> runCatching { dbProvider()?.agents()?.markDecided(id, status, now()) } },
    )

    var roster by mutableStateOf<AgentRosterState>(AgentRosterState.Loading)
        internal set
    var detail by mutableStateOf<AgentDetailUi>(AgentDetailUi.Loading)
        internal set
    var detailAgentId by mutableStateOf<String?>(null)
        private set
    var approvalUi by mutableStateOf<Map<String, ApprovalUi>>(emptyMap())
        private set
    var busyAgentId by mutableStateOf<String?>(null)
        internal set
    var refreshing by mutableStateOf(false)
        private set
    var notice by mutableStateOf<String?>(null)

    // Read from SharedPreferences on every access, so it always reflects the last
    // rememberSelection, even one made by a job that was later cancelled.
    val selectedAgentId: String?
        get() = prefs.getString(KEY_SELECTED, null)

    fun rememberSelection(agentId: String) {
        prefs.edit().putString(KEY_SELECTED, agentId).apply()
    }

    fun refresh() {
        // A second refresh while one is running is dropped rather than queued.
        if (rosterJob?.isActive == true) return
        rosterJob = scope.launch { refreshNow() }
    }

    suspend fun refreshNow() {
        // Reset in finally, so a cancelled or throwing load still clears the spinner.
        refreshing = true
        try {
            // Captured before the network call so offline fallbacks can reuse the last good
            // roster.
            val previous = roster as? AgentRosterState.Ready
            val preferred = selectedAgentId
            when (val agents = api.agents()) {
                is ApiResult.Ok -> {
                    val body = agents.value
                    if (body.agents.isEmpty()) {
                        roster = AgentRosterState.Empty(AgentRoster.emptyStateText(true))
                    } else {
                        val initial = AgentRoster.defaultSelection(
                            AgentRoster.rows(body.agents, emptyList()),
                            preferred,
                            body.activeAgentId,
                        )
                        // The "__all__" choice is never persisted. For example, initial "__all__"
                        // with preferred "a1" gives "a1", and initial "b2" gives "b2". When both
                        // are null nothing is remembered and all agents' tasks load.
                        val selected = if (initial != null && initial != "__all__") initial else preferred
                        if (selected != null) rememberSelection(selected)
                        roster = loadRoster(body.agents, selected, legacy = false, bannerOverride = null)
                    }
                }
                is ApiResult.HttpError -> roster = if (agents.code == 404) {
                    legacyRoster(previous)
                } else {
                    failure(agents, previous)
                }
                ApiResult.NoToken -> roster = AgentRosterState.Failed(
                    "还没有填写煜办令牌。请到右上角设置里填入 Bearer 令牌。",
                    ErrorKind.NoToken,
                )
                is ApiResult.Unauthorized -> roster = AgentRosterState.Failed(
                    "令牌无效或已过期，请到设置里重新填写。",
                    ErrorKind.Unauthorized,
                )
                is ApiResult.NetworkError -> roster = cachedOrFail(previous, agents.message)
            }
        } finally {
            refreshing = false
        }
    }

    fun selectAgent(agentId: String) {
        // The choice is persisted even when the roster is not Ready, so the next refresh starts
        // from it.
        rememberSelection(agentId)
        val current = roster as? AgentRosterState.Ready ?: return
        // The rows already loaded are filtered at once so the list switches immediately. Fresh
        // tasks and approvals arrive from reselectAgent.
        roster = current.copy(
            selectedId = agentId,
            tasks = AgentRoster.select(current.rows, agentId),
        )
        // Cancelling here also cancels an in-flight refresh, and refresh stays blocked until the
        // reselect finishes.
        rosterJob?.cancel()
        rosterJob = scope.launch { reselectAgent(current, agentId) }
    }

    fun openAgent(agentId: String) {
        detailAgentId = agentId
        detail = AgentDetailUi.Loading
        // The previous agent's load is cancelled so its result cannot overwrite the newly opened
        // agent.
        detailJob?.cancel()
        detailJob = scope.launch { loadDetail(agentId) }
    }

    // The job is cancelled before detail is reset to Loading, so a late result cannot show a
    // closed agent.
    fun closeAgent() {
        detailJob?.cancel()
        detailAgentId = null
        detail = AgentDetailUi.Loading
    }

    suspend fun loadDetail(agentId: String) {
        when (val loaded = api.agent(agentId)) {
            is ApiResult.Ok -> {
                val agent = loaded.value
                // coroutineScope waits for all four calls. tasksOf and tierCatalog turn failures
                // into empty lists, while files and audit keep their ApiResult so errors can be
                // shown per section.
                val (tasks, files, audit, tiers) = coroutineScope {
                    val tasksDeferred = async { tasksOf(agentId) }
                    val filesDeferred = async { api.files(agentId, "") }
                    val auditDeferred = async { api.audit(agentId = agentId) }
                    val tiersDeferred = async { tierCatalog() }
                    DetailBundle(tasksDeferred.await(), filesDeferred.await(), auditDeferred.await(), tiersDeferred.await())
                }
                // A 403 on files is kept apart because a retry cannot succeed, and the UI gets
                // filesForbidden to say so.
                val fileReadForbidden = files is ApiResult.HttpError && files.code == 403
                detail = AgentDetailUi.Ready(
                    detail = agent,
                    tasks = tasks,
                    files = (files as? ApiResult.Ok)?.value.orEmpty(),
                    audit = (audit as? ApiResult.Ok)?.value.orEmpty(),
                    tiers = tiers,
                    filesError = when (files) {
                        is ApiResult.Ok -> null
                        is ApiResult.HttpError -> if (fileReadForbidden) {
                            "无权访问这个工作区（403），重试也不会变。"
                        } else {
                            "工作区文件读取失败"
                        }
                        else -> "工作区文件读取失败"
                    },
                    auditError = if (audit is ApiResult.Ok) null else "审计读取失败",
                    filesForbidden = fileReadForbidden,
                )
                // The fresh detail refreshes this agent's cached row. A cache failure does not
                // affect what is shown.
                runCatching {
                    dbProvider()?.agents()?.upsertAgents(listOf(agent.summary.toRow(now(), agent)))
                }
            }
            is ApiResult.HttpError -> detail = if (loaded.code == 403) {
                AgentDetailUi.Forbidden("无权访问这个 Agent。")
            } else {
                AgentDetailUi.Failed("读取 Agent 失败：${loaded.message}", ErrorKind.Http)
            }
            ApiResult.NoToken -> detail = AgentDetailUi.Failed("还没有填写煜办令牌。", ErrorKind.NoToken)
            is ApiResult.Unauthorized -> detail = AgentDetailUi.Failed("令牌无效或已过期。", ErrorKind.Unauthorized)
            is ApiResult.NetworkError -> detail = AgentDetailUi.Failed("连不上煜办：${loaded.message}", ErrorKind.Network)
        }
    }

    fun togglePause(agent: AgentSummary) {
        // Only one pause or resume may run at a time across all agents. Further taps are ignored
        // until busyAgentId clears.
        if (busyAgentId != null) return
        busyAgentId = agent.id
        scope.launch {
            // The requested status is the opposite of what the summary shows: a paused agent is
            // set "active", any other is set "paused".
            when (val result = api.patchStatus(agent, if (agent.isPaused) "active" else "paused")) {
                is ApiResult.Ok -> {
                    notice = if (result.value.isPaused) "已暂停 ${agent.name}" else "已继续 ${agent.name}"
                    val detailState = detail
                    // An open detail page for the same agent gets the server's new summary without
                    // waiting for a reload.
                    if (detailState is AgentDetailUi.Ready && detailState.detail.summary.id == agent.id) {
                        detail = detailState.copy(detail = detailState.detail.copy(summary = result.value))
                    }
                    // This refresh runs inside the toggle coroutine, outside rosterJob, so
                    // busyAgentId stays set until the roster has reloaded.
                    refreshNow()
                }
                is ApiResult.HttpError -> notice = if (result.code == 403) {
                    "你没有暂停这个 Agent 的权限。"
                } else if (result.code == 409) {
                    "别处刚改过这个 Agent，已刷新，请再看一次"
                } else {
                    "暂停失败：${result.message}"
                }
                ApiResult.NoToken -> notice = "还没有填写煜办令牌。"
                is ApiResult.Unauthorized -> notice = "令牌无效或已过期。"
                is ApiResult.NetworkError -> notice = "连不上煜办：${result.message}"
            }
            // Only reached after the whole branch, including the refresh, has finished.
            busyAgentId = null
        }
    }

    fun startApprove(approval: ApprovalRequest) = decide(approval, approve = true)
    fun startReject(approval: ApprovalRequest, reason: String = "") = decide(approval, approve = false, reason = reason)

    fun clearApprovalUi(approvalId: String) {
        // Dropping the entry lets decide accept a new tap on this approval.
        approvalUi = approvalUi - approvalId
    }

    // The timestamp is taken when called, and the write runs later in the background with errors
    // swallowed.
    fun rememberNotificationLink(notification: NotificationItem) {
        val row = YubanNotificationLinkEntity(
            notification.id,
            notification.agentId,
            notification.taskId,
            notification.approvalId,
            now(),
        )
        scope.launch {
            runCatching { dbProvider()?.agents()?.upsertNotificationLink(row) }
        }
    }

    suspend fun notificationLink(notificationId: String?): YubanNotificationLinkEntity? {
        // A null id returns null without touching the database. Because runCatching is inline, the
        // return exits notificationLink itself.
        return runCatching { dbProvider()?.agents()?.notificationLink(notificationId ?: return null) }.getOrNull()
    }

    suspend fun routeFor(approvalId: String?, taskId: String?, agentId: String?): AgentRoute {
        val ready = roster as? AgentRosterState.Ready
        val rows = ready?.rows
        val agents = rows?.map { it.agent }.orEmpty()
        val tasks = rows?.flatMap { it.tasks }.orEmpty()
        val approvals = ready?.approvals.orEmpty()
        // The route is resolved first from the roster in memory and the persisted selection.
        val inMemory = AgentDeepLinks.route(approvalId, taskId, agentId, agents, tasks, approvals, selectedAgentId)
        // The database is consulted only when the in-memory lookup reports something missing and
        // there is an approval id to look up.
        if (inMemory.missingReason == null || approvalId.isNullOrBlank()) return inMemory
        val cached = runCatching { dbProvider()?.agents()?.approval(approvalId)?.toRequest() }.getOrNull()
        // A cached approval supplies the task id and, unless blank, the agent id; a blank agent id
        // falls back to the caller's agentId.
        return if (cached != null) AgentRoute(cached.agentId.takeIf { it.isNotBlank() } ?: agentId, cached.id, cached.taskId) else inMemory
    }

    suspend fun fileContentUrl(agentId: String, path: String): String? = api.fileContentUrl(agentId, path)

    private suspend fun tierCatalog(): List<ModelTierInfo> {
        return when (val result = api.tiers()) {
            is ApiResult.Ok -> result.value
            else -> emptyList()
        }
    }

    // Builds a roster from the legacy task and action endpoints when the server has no agents API.
    // Each returned state is either Ready with legacy set, or an Empty, Forbidden, Failed or
    // cached state.
    private suspend fun legacyRoster(previous: AgentRosterState.Ready?): AgentRosterState {
        val legacyTasks = when (val result = api.legacyWorkspaceTasks()) {
            is ApiResult.Ok -> result.value
            is ApiResult.HttpError -> return if (result.code == 403) {
                AgentRosterState.Forbidden("无权访问这些 Agent 的任务。")
            } else {
                cachedOrFail(previous, result.message)
            }
            is ApiResult.Unauthorized -> return AgentRosterState.Failed("令牌无效或已过期。", ErrorKind.Unauthorized)
            is ApiResult.NetworkError -> return cachedOrFail(previous, result.message)
            ApiResult.NoToken -> return AgentRosterState.Failed("还没有填写煜办令牌。", ErrorKind.NoToken)
        }
        if (legacyTasks.isEmpty()) return AgentRosterState.Empty("这个 Agent 现在没有任务。")
        // The old API has no agent list, so agents are derived from the tasks.
        val byAgent = legacyTasks.groupBy { it.agentId?.takeIf(String::isNotBlank) ?: DEFAULT_AGENT_ID }
        // Each group becomes a synthetic summary with fixed mode and status. Its counts cover
        // tasks in ACTIVE_STATUSES, tasks in "waiting_approval" and all tasks. For example, tasks
        // with agentId "a", null and "" form two agents, "a" and "default", with one and two
        // tasks.
        val agents = byAgent.map { (agentId, rows) ->
            AgentSummary(
                agentId,
                if (agentId == DEFAULT_AGENT_ID) "煜办" else agentId,
                AgentPersona(if (agentId == DEFAULT_AGENT_ID) "默认 Agent（旧接口）" else ""),
                "ask",
                "default",
                "active",
                counts = AgentCounts(
                    rows.count { it.status in AgentRosterRow.ACTIVE_STATUSES },
                    rows.count { it.status == "waiting_approval" },
                    rows.size,
                ),
                updatedAt = rows.mapNotNull { it.updatedAt }.maxOrNull(),
            )
        }
        // These rows carry no approvals yet; they serve only to pick the default selection.
        val legacyRows = AgentRoster.rows(agents, legacyTasks)
        val legacySelected = AgentRoster.defaultSelection(legacyRows, selectedAgentId, null)
        if (legacySelected != null) rememberSelection(legacySelected)
        val selectedLegacyAgent = legacySelected.takeIf { it != "__all__" }
        // Legacy actions have no agent of their own, so every pending one is attributed to the
        // selected agent, or to "default" when none is selected.
        val legacyApprovals = legacyApprovals(selectedLegacyAgent)
        seedGate(legacyApprovals)
        cacheAgents(agents)
        // The rows are rebuilt with approvals so the pending counts include them.
        val rows = AgentRoster.rows(agents, legacyTasks, legacyApprovals)
        val legacyTaskList = if (legacySelected == null || legacySelected == "__all__") {
            legacyTasks
        } else {
            // Tasks are matched with the same blank-to-default rule used for grouping, so
            // "default" finds tasks with no agent id.
            legacyTasks.filter { (it.agentId?.takeIf(String::isNotBlank) ?: DEFAULT_AGENT_ID) == legacySelected }
        }
        return AgentRosterState.Ready(
            rows = rows,
            selectedId = legacySelected,
            tasks = legacyTaskList,
            approvals = legacyApprovals.filter(ApprovalRequest::isPending),
            legacy = true,
            banner = "服务端还没有 Agent 接口，当前按旧接口显示，Agent 详情里的人设与工作区不可用。",
        )
    }

    private suspend fun failure(error: ApiResult.HttpError, previous: AgentRosterState.Ready?): AgentRosterState {
        return if (error.code == 403) {
            AgentRosterState.Forbidden("无权访问这些 Agent。")
        } else {
            cachedOrFail(previous, error.message)
        }
    }

    private suspend fun cachedOrFail(previous: AgentRosterState.Ready?, message: String): AgentRosterState {
        // The previous roster is preferred over the database because it also holds tasks, which
        // the cached version lacks.
        if (previous != null) return previous.copy(offline = true, banner = "离线，显示上次数据")
        val cached = readCachedRoster()
        if (cached != null) return cached
        // Reached only when there is neither a previous roster nor cached agents.
        return AgentRosterState.Failed("连不上煜办：$message", ErrorKind.Network)
    }

    private suspend fun readCachedRoster(): AgentRosterState.Ready? {
        // Returns null when there is no database, the agents read fails, or no agents are cached,
        // so cachedOrFail can report a failure.
        val dao = dbProvider()?.agents() ?: return null
        val agents = runCatching { dao.agents().map(YubanAgentEntity::toSummary) }.getOrDefault(emptyList())
        if (agents.isEmpty()) return null
        val selected = AgentRoster.defaultSelection(AgentRoster.rows(agents, emptyList()), selectedAgentId, null)
        // Cached approvals are read only for a specific selection. A null selection yields none.
        val selectedApprovals = if (selected == null) {
            emptyList()
        } else {
            runCatching { dao.approvals(selected).map(YubanApprovalEntity::toRequest) }.getOrDefault(emptyList())
        }
        // Seeding here keeps decided approvals blocked even while offline.
        seedGate(selectedApprovals)
        return AgentRosterState.Ready(
            rows = AgentRoster.rows(agents, emptyList(), selectedApprovals),
            selectedId = selected,
            tasks = emptyList(),
            approvals = selectedApprovals.filter(ApprovalRequest::isPending),
            offline = true,
            banner = "离线，显示上次数据",
        )
    }

    private suspend fun loadRoster(
        agents: List<AgentSummary>,
        selected: String?,
        legacy: Boolean,
        bannerOverride: String? = null,
    ): AgentRosterState.Ready {
        // Tasks and approvals are fetched concurrently, and the whole call waits for both.
        val (tasks, approvals) = coroutineScope {
            val tasksDeferred = async { tasksFor(agents, selected) }
            val approvalsDeferred = async { approvalsOf(selected) }
            tasksDeferred.await() to approvalsDeferred.await()
        }
        val rows = AgentRoster.rows(agents, tasks, approvals)
        // Caching happens before the state is returned. Cache writes swallow their own errors, so
        // the returned roster does not depend on them.
        cacheAgents(agents)
        cacheApprovals(approvals)
        seedGate(approvals)
        return AgentRosterState.Ready(
            rows = rows,
            selectedId = selected,
            tasks = tasks,
            approvals = approvals.filter(ApprovalRequest::isPending),
            legacy = legacy,
            banner = bannerOverride,
        )
    }

    // Reloads the roster with the agents already listed, keeping its legacy flag and banner.
    private suspend fun reselectAgent(current: AgentRosterState.Ready, selected: String) {
        val agents = current.rows.map { it.agent }
        val refreshed = loadRoster(agents, selected, current.legacy, current.banner)
        val latest = roster as? AgentRosterState.Ready ?: return
        // The result is applied only if the roster still shows this selection, so a newer
        // selection or refresh is not overwritten.
        if (latest.selectedId == selected) roster = refreshed
    }

    // "__all__" selects every agent at once.
    internal suspend fun tasksFor(agents: List<AgentSummary>, selected: String?): List<TaskItem> {
        // A null selection is treated like "__all__": one task request per agent, run in parallel
        // and concatenated.
        return if (selected == null || selected == "__all__") {
            coroutineScope {
                agents.map { agent -> async { tasksOf(agent.id) } }.awaitAll().flatten()
            }
        } else {
            tasksOf(selected)
        }
    }

    // Any failure yields an empty list, so one agent's error only hides that agent's tasks.
    internal suspend fun tasksOf(agentId: String): List<TaskItem> {
        return when (val result = api.agentTasks(agentId)) {
            is ApiResult.Ok -> result.value
            else -> emptyList()
        }
    }

    internal suspend fun approvalsOf(selected: String?): List<ApprovalRequest> {
        // "__all__" becomes a null agent id, which asks the approvals endpoint for every agent.
        val agentId = selected?.takeUnless { it == "__all__" }
        // A 404 switches to legacy actions. Every other failure yields no approvals.
        return when (val result = api.approvals(agentId)) {
            is ApiResult.Ok -> result.value
            is ApiResult.HttpError -> if (result.code == 404) legacyApprovals(agentId) else emptyList()
            else -> emptyList()
        }
    }

    // Keeps only pending legacy actions and converts each into an ApprovalRequest. A blank status
    // becomes "pending", and the action hash becomes the decision token.
    private suspend fun legacyApprovals(agentId: String?): List<ApprovalRequest> {
        return api.legacyActions()
            .filter { it.isPending }
            .map { action ->
                ApprovalRequest(
                    id = action.id,
                    source = "action",
                    agentId = agentId ?: DEFAULT_AGENT_ID,
                    taskId = action.taskId,
                    title = action.title,
                    impact = action.summary.orEmpty(),
                    kind = action.kind,
                    status = action.status.ifBlank { "pending" },
                    token = action.hash,
                    legacyActionId = action.id,
                )
            }
    }

    private suspend fun cacheAgents(agents: List<AgentSummary>) {
        val dao = dbProvider()?.agents() ?: return
        // Each row is stamped with its own now() call, and write errors are ignored.
        runCatching { dao.upsertAgents(agents.map { it.toRow(now()) }) }
    }

    internal suspend fun cacheApprovals(approvals: List<ApprovalRequest>) {
        val dao = dbProvider()?.agents() ?: return
        runCatching { dao.upsertApprovals(approvals.map { it.toRow(now()) }) }
    }

    internal suspend fun seedGate(approvals: List<ApprovalRequest>) {
        for (approval in approvals) {
            val cached = runCatching { dbProvider()?.agents()?.approval(approval.id)?.status }.getOrNull()
            // A terminal status from the server wins over the cached one.
            val status = approval.status.takeIf { it.lowercase(Locale.ROOT) in ApprovalRequest.TERMINAL_STATUSES } ?: cached
            // Only a decided status is seeded; one still awaiting review must not block the first tap.
            if (!status.isNullOrBlank() && status.lowercase(Locale.ROOT) !in setOf("pending", "awaiting_review", "awaiting_approval")) {
                gate.seed(approval.id, status)
            }
        }
    }

    // Single-flights each approval: taps are ignored while one is Busy or once it is Done and
    // settled. The UI entry is set to Busy before the coroutine starts.
    private fun decide(approval: ApprovalRequest, approve: Boolean, reason: String = "") {
        val current = approvalUi[approval.id]
        if (current is ApprovalUi.Busy || (current is ApprovalUi.Done && current.settled)) return
        approvalUi = approvalUi + (approval.id to ApprovalUi.Busy(approve))
        scope.launch {
            val result = gate.decide(approval, approve = approve, reason = reason)
            approvalUi = approvalUi + (
                approval.id to when (result) {
                    is DecideResult.Applied -> ApprovalUi.Done(
                        if (approve) "已批准，执行中；重复点击不会再执行一次。" else "已拒绝，任务转「待你确认」，并留了一条审批审计。",
                    )
                    is DecideResult.AlreadySettled -> ApprovalUi.Done("这条已处理过（${approvalStatusLabel(result.status)}），不会重复执行。")
                    // A Busy reply from the gate leaves the spinner in place instead of reporting
                    // an error.
                    DecideResult.Busy -> ApprovalUi.Busy(approve)
                    is DecideResult.Stale -> ApprovalUi.Error(result.message)
                    is DecideResult.Expired -> ApprovalUi.Done("这条审批已过期，重新发起任务后再批。")
                    is DecideResult.Forbidden -> ApprovalUi.Error(result.message, retryable = false)
                    is DecideResult.Failed -> ApprovalUi.Error(result.message)
                }
            )
            // Only a successful decision updates the cache and the roster in memory. Other
            // outcomes change approvalUi alone.
            if (result.ok) {
                val decidedAt = now()
                runCatching { dbProvider()?.agents()?.markDecided(approval.id, if (approve) "executing" else "denied", decidedAt) }
                val ready = roster as? AgentRosterState.Ready
                if (ready != null) {
                    val nextStatus = if (approve) "executing" else "denied"
                    roster = ready.copy(
                        approvals = ready.approvals.map { if (it.id == approval.id) it.copy(status = nextStatus) else it },
                        rows = ready.rows.map { row ->
                            if (row.agent.id == approval.agentId) {
                                // Only the owning agent's pending count drops, and it is clamped
                                // so it cannot go below zero: 1 becomes 0, and 0 stays 0.
                                row.copy(pendingApprovals = (row.pendingApprovals - 1).coerceAtLeast(0))
                            } else {
                                row
                            }
                        },
                    )
                }
                notice = if (approve) "已批准，等待执行结果" else "已拒绝，任务转待你确认"
            }
        }
    }

    // Gives the four parallel detail results names, so loadDetail can destructure them in order.
    private data class DetailBundle(
        val tasks: List<TaskItem>,
        val files: ApiResult<List<AgentFileEntry>>,
        val audit: ApiResult<List<AuditEntry>>,
        val tiers: List<ModelTierInfo>,
    )

    companion object {
        /**
         * Stands in as the agent id for legacy tasks and actions whose agent id is missing or
         * blank.
         */
        const val DEFAULT_AGENT_ID = "default"
        private const val PREFS = "yuban_agents"
        private const val KEY_SELECTED = "selected_agent"
    }
}
