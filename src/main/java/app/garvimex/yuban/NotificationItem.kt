/*
 * Immutable notification record with read state, optional task link and optional approval and
 * agent ids that default to null.
 */
package app.garvimex.yuban

data class NotificationItem(
    val id: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val taskId: String?,
    val createdAt: String?,
    val approvalId: String? = null,
    val agentId: String? = null,
)
