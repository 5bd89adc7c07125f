package app.garvimex.yuban

/**
 * One item in the approval inbox. `source` is `"job"` or another source such as an action;
 * ids may carry a `job_` or `act_` prefix.
 *
 * Callers should filter by [PENDING_STATUSES] before treating a row as actionable.
 */
data class ApprovalRequest(
    val id: String,
    val source: String,
    val agentId: String,
    val taskId: String?,
    val title: String,
    val impact: String,
    val kind: String,
    val status: String = "pending",
    val token: String = "",
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val legacyActionId: String? = null,
) {
    /**
     * Status is lowercased first, so "Pending" matches too; "executing" also counts as pending.
     */
    fun isPending(): Boolean = status.lowercase() in PENDING_STATUSES

    /** True when the request carries a legacy action id. */
    val isLegacy: Boolean get() = legacyActionId != null

    /**
     * A source other than "job" still reads as a fleet task when the id has the job_ prefix.
     */
    val sourceLabel: String get() = when (source) {
        "job" -> "fleet 任务"
        else -> if (id.startsWith("job_")) "fleet 任务" else "动作提案"
    }

    /**
     * Empty when the id has neither prefix.
     */
    val idPrefix: String get() = when {
        id.startsWith("job_") -> "job_"
        id.startsWith("act_") -> "act_"
        else -> ""
    }

    /** Remaining time in millis until `expiresAt`, never below zero. Null when
     *  `expiresAt` is missing or unparsable. */
    fun remainingMillis(now: Long = System.currentTimeMillis()): Long? {
        val exp = isoMillisOrNull(expiresAt) ?: return null
        return (exp - now).coerceAtLeast(0L)
    }

    /** Human countdown label, e.g. "剩 42 分钟" / "剩 1 小时 5 分" / "已过期". Null
     *  when expiresAt is unknown. */
    fun remainingLabel(now: Long = System.currentTimeMillis()): String? {
        val ms = remainingMillis(now) ?: return null
        // remainingMillis never returns below zero, so this fires exactly at or after expiry.
        if (ms <= 0L) return "已过期"
        // Integer division truncates: 3,900,000 ms is 65 min, shown as 1 hour 5 min; 59,999 ms is
        // 0 min.
        val totalMin = ms / 60_000L
        return when {
            totalMin >= 60L -> {
                val hr = totalMin / 60L
                val min = totalMin % 60L
                "剩 $hr 小时 $min 分"
            }
            totalMin >= 1L -> "剩 $totalMin 分钟"
            else -> "剩不到 1 分钟"
        }
    }

    companion object {
        /** Statuses in which a request still awaits a decision. */
        val PENDING_STATUSES: Set<String> = setOf(
            "pending",
            "awaiting_review",
            "awaiting_approval",
            "executing",
        )

        /** Statuses after which a request no longer changes; both spellings of
         *  "cancelled" are accepted. */
        val TERMINAL_STATUSES: Set<String> = setOf(
            "succeeded",
            "denied",
            "rejected",
            "expired",
            "cancelled",
            "canceled",
            "failed",
        )
    }
}
