package app.garvimex.yuban

import java.util.Locale

/**
 * Submits a decision on an approval and turns the API response into a [DecideResult]:
 *
 * - already settled → "already <status>", nothing is submitted;
 * - ok → applied;
 * - local expiry passed, stale or expired server answer → an expired/stale message;
 * - forbidden/unauthorized/no token/other HTTP errors/network → a failure message.
 *
 * A per-approval-id guard stops a double-tap while the action is in flight, and a remembered
 * status makes any later action on that approval short-circuit to "already <status>" without
 * a network call. [persist] receives each remembered status; it defaults to a no-op.
 */
class ApprovalGate(
    private val api: YuBanAgentsApi,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val persist: suspend (approvalId: String, agentId: String, taskId: String?, status: String) -> Unit =
        { _, _, _, _ -> },
) {
    private val lock = Any()
    private val inFlight = mutableSetOf<String>()
    private val handled = mutableMapOf<String, String>() // approval id -> last known status

    /** Status already known for [approvalId] (this session), else null. */
    fun knownStatus(approvalId: String): String? = synchronized(lock) { handled[approvalId] }

    /** Pre-seeds a known status so a prior decision blocks a re-tap. */
    fun seed(approvalId: String, status: String) {
        if (status.isNotBlank()) synchronized(lock) { handled[approvalId] = status }
    }

    suspend fun decide(
        approval: ApprovalRequest,
        approve: Boolean,
        note: String = "",
        reason: String = "",
    ): DecideResult {
        // Idempotency: blocks any second submit once a status is known.
        knownStatus(approval.id)?.let { return DecideResult.AlreadySettled(it) }
        // Locale.ROOT keeps the match independent of the device language. The original casing is
        // what gets stored.
        if (approval.status.lowercase(Locale.ROOT) in ApprovalRequest.TERMINAL_STATUSES) {
            remember(approval, approval.status)
            return DecideResult.AlreadySettled(approval.status)
        }
        // Fail fast on local expiry.
        val remaining = approval.remainingMillis(now())
        // Null means no local expiry. Exactly zero remaining already counts as expired.
        if (remaining != null && remaining <= 0L) {
            remember(approval, "expired")
            return DecideResult.Expired("这张卡已经过期，重新发起任务后再批。")
        }

        synchronized(lock) {
            // Add returns false when the id is already present, so a second tap gets Busy without
            // reaching the API.
            if (!inFlight.add(approval.id)) return DecideResult.Busy
        }
        // The finally clears the in-flight mark even when submit throws; otherwise every later tap
        // on this approval would return Busy.
        val result = try {
            submit(approval, approve, note, reason)
        } finally {
            synchronized(lock) { inFlight.remove(approval.id) }
        }
        // Only Applied is remembered, so server Stale, Expired or Failed answers leave the
        // approval open to another try, unlike a local expiry.
        if (result is DecideResult.Applied) remember(approval, result.status)
        return result
    }

    private suspend fun submit(
        approval: ApprovalRequest,
        approve: Boolean,
        note: String,
        reason: String,
    ): DecideResult {
        return if (approval.isLegacy) {
            val id = approval.legacyActionId ?: approval.id
            when (val r = api.legacyDecide(id, approval.token, approve)) {
                is ApiResult.Ok -> DecideResult.Applied(if (approve) "executing" else "denied")
                is ApiResult.HttpError -> mapFailure(r)
                is ApiResult.Unauthorized -> DecideResult.Failed("令牌无效或已过期")
                ApiResult.NoToken -> DecideResult.Failed("请先在设置里填写令牌")
                is ApiResult.NetworkError -> DecideResult.Failed("网络不可用，稍后重试")
            }
        } else {
            val r = if (approve) api.approve(approval.id, approval.token, note)
                    else api.reject(approval.id, approval.token, reason)
            when (r) {
                is ApiResult.Ok -> DecideResult.Applied(
                    r.value.status.ifBlank { if (approve) "executing" else "denied" },
                )
                is ApiResult.HttpError -> mapFailure(r)
                is ApiResult.Unauthorized -> DecideResult.Failed("令牌无效或已过期")
                ApiResult.NoToken -> DecideResult.Failed("请先在设置里填写令牌")
                is ApiResult.NetworkError -> DecideResult.Failed("网络不可用，稍后重试")
            }
        }
    }

    // The machine code wins over the HTTP status. A 409 or 403 with an unrecognised code still
    // maps to Stale or Forbidden.
    private fun mapFailure(e: ApiResult.HttpError): DecideResult = when (e.machineCode) {
        "APPROVAL_TOKEN_STALE" -> DecideResult.Stale("这个提案已变更，请刷新后看最新版本再决定。")
        "APPROVAL_EXPIRED" -> DecideResult.Expired("审批已过期，重新发起任务后再批。")
        "FORBIDDEN" -> DecideResult.Forbidden("无权审批这条提案。")
        else -> when (e.code) {
            409 -> DecideResult.Stale("提案状态已变，刷新后再决定。")
            403 -> DecideResult.Forbidden("无权审批这条提案。")
            else -> DecideResult.Failed(AgentErrorCodes.hint(e.code, e.machineCode, e.message) ?: e.message)
        }
    }

    private suspend fun remember(approval: ApprovalRequest, status: String) {
        if (status.isNotBlank()) synchronized(lock) { handled[approval.id] = status }
        // A failing persist is swallowed and never changes the returned result. A blank status is
        // still passed here though not cached.
        runCatching { persist(approval.id, approval.agentId, approval.taskId, status) }
    }
}
