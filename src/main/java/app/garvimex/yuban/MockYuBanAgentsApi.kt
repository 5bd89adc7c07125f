/*
 * Serves the YuBanAgentsApi calls from in-memory lists of approvals, tasks and agents, so screens
 * and tests can run without a backend. Every timestamp comes from isoOf applied to the injected
 * now clock, so the seed data is fixed once at construction, while decisions call now again to
 * check expiry. approve and reject follow the same order of checks: look up by id, compare the
 * token, return terminal rows unchanged, test expiry, then rewrite both the approval row and its
 * linked task in place. patchStatus is the only other call that mutates state.
 */
package app.garvimex.yuban

import java.time.Instant

/**
 * [YuBanAgentsApi] 的内存 mock —— 给出固定数据，界面与测试无需后端即可工作。时间戳相对 [now] 回溯，以"分钟前"的相对时间呈现。
 *
 * 审批模拟两条规则：①回传的 token 与审批行不符时，决议被拒为 `APPROVAL_TOKEN_STALE`；
 * ②`expires_at` 已过的决议被拒为 `APPROVAL_EXPIRED`。已决/已执行后再点同一审批返回 Ok 与当前状态。
 * 决议同时把关联任务推进到对应状态，便于端到端观察变化。
 */
class MockYuBanAgentsApi(
    private val now: () -> Long = { System.currentTimeMillis() },
) : YuBanAgentsApi {

    // Renders epoch millis as an ISO-8601 UTC instant, e.g. 0 becomes 1970-01-01T00:00:00Z.
    private fun isoOf(millis: Long): String = Instant.ofEpochMilli(millis).toString()

    // Each row's taskId matches a seeded task whose actionId points back to it, which is how
    // decisions find the task to move. The deadlines sit 25 and 12 minutes after construction, so
    // a test clock moved past them produces APPROVAL_EXPIRED.
    private val approvals: MutableList<ApprovalRequest> = mutableListOf(
        ApprovalRequest(
            id = "act_91be",
            kind = "action",
            agentId = "ops",
            taskId = "tsk_7f3a",
            title = "删除 3 个过期构建产物",
            impact = "将删除 /persistent/android-build/output 下 3 个 APK，共 412MB",
            source = "file.delete",
            status = "pending",
            token = "mock-token-91be",
            expiresAt = isoOf(now() + 25 * 60_000),
            createdAt = isoOf(now() - 2 * 60_000),
        ),
        ApprovalRequest(
            id = "job_65d1a335d5",
            kind = "job",
            agentId = "build",
            taskId = "tsk_build_1",
            title = "在 e3 跑 assembleRelease",
            impact = "占用 e3 的 CPU 约 6 分钟，产物落到 output 目录",
            source = "job.approve",
            status = "pending",
            token = "mock-token-65d1",
            expiresAt = isoOf(now() + 12 * 60_000),
        ),
    )

    /** 调用计数，供测试断言。 */
    var approveCalls: Int = 0
        // Only this class changes the counts, and each decision bumps its counter before the
        // lookup, so calls ending in 404 or 409 are counted too.
        private set
    var rejectCalls: Int = 0
        private set

    // tsk_7f3a and tsk_build_1 start as waiting_approval and are the tasks that decisions move on;
    // agentTasks filters these rows by agentId.
    private val tasks: MutableList<TaskItem> = mutableListOf(
        TaskItem(
            id = "tsk_7f3a", title = "e3 磁盘清理", status = "waiting_approval", "agent",
            prompt = "清理 /persistent 下 7 天前的构建缓存",
            result = null, error = null, plan = listOf(TaskStep("扫描目录", "succeeded")),
            createdAt = isoOf(now() - 40 * 60_000), updatedAt = isoOf(now() - 2 * 60_000),
            nextRunAt = null, artifactIds = emptyList(), actionId = "act_91be", agentId = "ops",
        ),
        TaskItem(
            id = "tsk_91a2", title = "三台节点巡检", status = "running", "agent",
            prompt = "按巡检口径汇总", result = "磁盘最紧的是 e3，已用 68%", error = null, plan = emptyList(),
            createdAt = isoOf(now() - 20 * 60_000), updatedAt = isoOf(now() - 60_000),
            nextRunAt = null, artifactIds = emptyList(), agentId = "ops",
        ),
        TaskItem(
            id = "tsk_res_1", title = "Grok Bot 资料核对", status = "succeeded", "agent",
            prompt = "核对两篇材料的事实", result = "两篇口径一致，差异在版本号", error = null, plan = emptyList(),
            createdAt = isoOf(now() - 300 * 60_000), updatedAt = isoOf(now() - 240 * 60_000),
            nextRunAt = null, artifactIds = emptyList(), agentId = "research",
        ),
        TaskItem(
            id = "tsk_build_1", title = "煜办 1.0 debug 包", status = "waiting_approval", "agent",
            prompt = "在 e3 上跑 assembleDebug", result = null, error = null, plan = emptyList(),
            createdAt = isoOf(now() - 30 * 60_000), updatedAt = isoOf(now() - 10 * 60_000),
            nextRunAt = null, artifactIds = emptyList(), actionId = "job_65d1a335d5", agentId = "build",
        ),
    )

    // The counts values are fixed numbers, and no method here recomputes them when tasks change
    // state.
    private val agents: MutableList<AgentSummary> = mutableListOf(
        AgentSummary(
            id = "ops", name = "运维", persona = AgentPersona(role = "服务器巡检", tone = "concise"),
            permissions = "ask", modelTier = "default", status = "active",
            counts = AgentCounts(running = 1, waitingApproval = 1, total = 2), lastActivityAt = isoOf(now() - 60_000),
            createdAt = isoOf(now() - 4 * 86_400_000L), updatedAt = isoOf(now() - 1 * 3_600_000L), version = 4,
        ),
        AgentSummary(
            id = "research", name = "研究", persona = AgentPersona(role = "资料调研", tone = "thoughtful"),
            permissions = "readonly", modelTier = "strong", status = "active",
            counts = AgentCounts(running = 0, waitingApproval = 0, total = 1), lastActivityAt = isoOf(now() - 4 * 3_600_000L),
            createdAt = isoOf(now() - 3 * 86_400_000L), updatedAt = isoOf(now() - 1 * 3_600_000L), version = 2,
        ),
        AgentSummary(
            id = "build", name = "构建", persona = AgentPersona(role = "安卓构建", tone = "concise"),
            permissions = "ask", modelTier = "cheap", status = "paused",
            counts = AgentCounts(running = 0, waitingApproval = 1, total = 1), lastActivityAt = isoOf(now() - 25 * 60_000),
            version = 7,
        ),
    )

    // toList hands back a new list, so later patchStatus writes do not alter a payload already
    // returned; activeAgentId is always ops.
    override suspend fun agents(): ApiResult<AgentsPayload> =
        ApiResult.Ok(AgentsPayload(agents = agents.toList(), activeAgentId = "ops"))

    // The quota is 200 × 1024 × 1024 = 209,715,200 bytes, and the instructions text is filled from
    // the summary's name and persona role.
    override suspend fun agent(id: String): ApiResult<AgentDetail> {
        val summary = agents.firstOrNull { it.id == id }
            ?: return ApiResult.HttpError(404, "Agent 不存在", "NOT_FOUND")
        return ApiResult.Ok(
            AgentDetail(
                summary = summary,
                workspace = AgentWorkspace(root = "agents/$id", quotaBytes = 200L * 1024 * 1024, defaultView = "tasks"),
                limits = AgentLimits(maxConcurrentTasks = 3, maxTaskMinutes = 60),
                instructions = "你是${summary.name}，岗位是${summary.persona.role}。汇报先给结论，再给依据。",
            ),
        )
    }

    // Seed order is kept, and limit applies after filtering, e.g. ops with limit 1 yields only
    // tsk_7f3a; a negative limit makes take throw.
    override suspend fun agentTasks(agentId: String, limit: Int): ApiResult<List<TaskItem>> =
        ApiResult.Ok(tasks.filter { it.agentId == agentId }.take(limit))

    // A null agentId matches every agent; only the exact status "pending" narrows the rows to
    // those where isPending holds, and any other value returns every row for that agent.
    override suspend fun approvals(agentId: String?, status: String): ApiResult<List<ApprovalRequest>> {
        val filtered = approvals
            .filter { agentId == null || it.agentId == agentId }
            .let { list -> if (status == "pending") list.filter { it.isPending() } else list }
        return ApiResult.Ok(filtered)
    }

    // The token is compared before the terminal check, so a stale token still gets 409 on a row
    // that has already been decided. Expiry is tested after the terminal check, so a row already
    // executing keeps returning Ok even after its deadline.
    override suspend fun approve(id: String, token: String, note: String): ApiResult<ApprovalSnapshot> {
        approveCalls++
        val index = approvals.indexOfFirst { it.id == id }
        if (index < 0) return ApiResult.HttpError(404, "审批不存在", "NOT_FOUND")
        val request = approvals[index]
        if (request.token != token) {
            return ApiResult.HttpError(409, "这个提案已变更，请打开最新版本再决定", "APPROVAL_TOKEN_STALE")
        }
        // 已终态 → 原样回，不复写、不回退任务。
        if (request.status.lowercase() in ApprovalRequest.TERMINAL_STATUSES) {
            return ApiResult.Ok(ApprovalSnapshot(id = request.id, status = request.status))
        }
        request.remainingOrExpired(now())?.let { return it }
        // The approval becomes executing and its linked task becomes running; tasks with other ids
        // are left as they were.
        approvals[index] = request.copy(status = "executing")
        tasks.replaceAll { task ->
            if (task.id == request.taskId) task.copy(status = "running") else task
        }
        return ApiResult.Ok(ApprovalSnapshot(id = id, status = "executing"))
    }

    override suspend fun reject(id: String, token: String, reason: String): ApiResult<ApprovalSnapshot> {
        rejectCalls++
        val index = approvals.indexOfFirst { it.id == id }
        if (index < 0) return ApiResult.HttpError(404, "审批不存在", "NOT_FOUND")
        val request = approvals[index]
        if (request.token != token) {
            return ApiResult.HttpError(409, "这个提案已变更，请打开最新版本再决定", "APPROVAL_TOKEN_STALE")
        }
        if (request.status.lowercase() in ApprovalRequest.TERMINAL_STATUSES) {
            return ApiResult.Ok(ApprovalSnapshot(id = request.id, status = request.status))
        }
        request.remainingOrExpired(now())?.let { return it }
        // The approval becomes denied and its linked task becomes waiting_input; a repeat call
        // with the same token then returns Ok with denied.
        approvals[index] = request.copy(status = "denied")
        tasks.replaceAll { task ->
            if (task.id == request.taskId) task.copy(status = "waiting_input") else task
        }
        return ApiResult.Ok(ApprovalSnapshot(id = id, status = "denied"))
    }

    // The expiry check counts as expired only when remainingMillis gives a value of zero or less.
    // A null from remainingMillis makes the comparison false and falls through to null, so the
    // caller goes on; e.g. remaining 0 gives APPROVAL_EXPIRED.
    private fun ApprovalRequest.remainingOrExpired(now: Long): ApiResult<ApprovalSnapshot>? = when {
        remainingMillis(now)?.let { it <= 0L } == true ->
            ApiResult.HttpError(409, "审批已过期", "APPROVAL_EXPIRED")
        else -> null
    }

    override suspend fun files(agentId: String, path: String): ApiResult<List<AgentFileEntry>> {
        // Only the three seeded agent ids pass; any other id gets 403.
        if (agentId != "ops" && agentId != "research" && agentId != "build") {
            return ApiResult.HttpError(403, "无权访问这个 Agent 的工作区", "FORBIDDEN")
        }
        // The same two entries come back whatever path is asked for.
        return ApiResult.Ok(
            listOf(
                AgentFileEntry(
                    name = "report.md",
                    kind = "file",
                    size = 12_400L,
                    updatedAt = isoOf(now() - 60 * 60_000),
                ),
                AgentFileEntry(
                    name = "output",
                    kind = "dir",
                    size = 0L,
                    updatedAt = isoOf(now() - 24 * 60 * 60_000),
                ),
            ),
        )
    }

    override suspend fun audit(agentId: String, taskId: String?, limit: Int): ApiResult<List<AuditEntry>> {
        // The three rows sit 180, 178 and 177 minutes before now, and each one carries the
        // caller's agentId, whatever it is.
        val start = now() - 180 * 60_000
        val rows = listOf(
            AuditEntry("aud_01", 1201, isoOf(start), agentId, "tsk_7f3a", "agent", "tool", "执行 shell：du -sh /persistent", "e3", "9f2c"),
            AuditEntry("aud_02", 1202, isoOf(start + 2 * 60_000), agentId, "tsk_7f3a", "user", "approval", "批准删除 3 个过期构建产物", "e3", "1ab7"),
            AuditEntry("aud_03", 1203, isoOf(start + 3 * 60_000), agentId, "tsk_91a2", "system", "access", "拦截一次跨工作区读取", "e3", "77d1"),
        )
        // The taskId filter runs before limit, e.g. tsk_7f3a with limit 1 gives only aud_01.
        return ApiResult.Ok(rows.filter { taskId == null || it.taskId == taskId }.take(limit))
    }

    // The tier names default, strong and cheap match the modelTier values in the agent seed.
    override suspend fun tiers(): ApiResult<List<ModelTierInfo>> = ApiResult.Ok(
        listOf(
            ModelTierInfo("default", "默认", "opencode-go", "deepseek-v4.1-flash", true, "local"),
            ModelTierInfo("strong", "强", "commandgo", "claude-haiku-5-5", true, "korea-relay"),
            ModelTierInfo("cheap", "省", "opencode-go", "qwen3.8-flash", true, "local"),
        ),
    )

    // Only agent.id is read from the argument; the stored row gets the new status and version + 1,
    // e.g. build goes from 7 to 8.
    override suspend fun patchStatus(agent: AgentSummary, status: String): ApiResult<AgentSummary> {
        val index = agents.indexOfFirst { it.id == agent.id }
        if (index < 0) return ApiResult.HttpError(404, "Agent 不存在", "NOT_FOUND")
        val patched = agents[index].copy(status = status, version = agents[index].version + 1)
        agents[index] = patched
        return ApiResult.Ok(patched)
    }

    // This returns all tasks, with no agent filter, as a fresh list.
    override suspend fun legacyWorkspaceTasks(): ApiResult<List<TaskItem>> = ApiResult.Ok(tasks.toList())

    // These legacy calls return fixed results and change no state.
    override suspend fun legacyActions(): List<ActionItem> = emptyList()

    override suspend fun legacyDecide(actionId: String, hash: String, approve: Boolean): ApiResult<Unit> =
        ApiResult.Ok(Unit)

    // agentId is placed in the URL path and path becomes the query value, with no lookup against
    // the files list.
    override suspend fun fileContentUrl(agentId: String, path: String): String =
        "http://10.16.18.68:8788/api/agents/$agentId/files/content?path=$path"
}
