/*
 * Holds one audit record; identity, sequence, actor, type and summary are required, the rest
 * optional.
 */
package app.garvimex.yuban

/**
 * 一条审计流水。
 */
data class AuditEntry(
    val id: String,
    val seq: Long,
    val at: String?,
    val agentId: String?,
    val taskId: String?,
    val actor: String,
    val type: String,
    val summary: String,
    val node: String?,
    val hash: String?,
    val backfilled: Boolean = false,
) {
    /**
     * Recomputed from type on every read, and excluded from equals, hashCode and copy.
     */
    val typeLabel: String get() = auditTypeLabel(type)
}
