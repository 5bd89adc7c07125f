/*
 * Holds one task as the app shows it: its prompt, plan steps, events, evidence, reminder and
 * result or error, all as plain strings and lists.
 */
package app.garvimex.yuban

data class TaskItem(
    val id: String,
    val title: String,
    val status: String,
    val kind: String,
    val prompt: String,
    val result: String?,
    val error: String?,
    val plan: List<TaskStep>,
    val createdAt: String?,
    val updatedAt: String?,
    val nextRunAt: String?,
    val artifactIds: List<String>,
    val question: String? = null,
    val actionId: String? = null,
    val events: List<TaskEvent> = emptyList(),
    val reminderAt: String? = null,
    val reminderNote: String? = null,
    val evidence: List<TaskEvidence> = emptyList(),
    val agentId: String? = null,
    val fleetJobId: String? = null,
) {
    val statusLabel: String get() = taskStatusLabel(status)
    /**
     * Status matching is exact and case-sensitive, so "Succeeded" counts as neither finished nor
     * active.
     */
    val isFinished: Boolean get() = status in setOf("succeeded", "failed", "cancelled", "stopped")
    /**
     * A status in neither set, such as "paused" or an empty string, makes both flags false.
     */
    val isActive: Boolean get() = status in setOf("running", "queued", "scheduled")
}
