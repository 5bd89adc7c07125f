package app.garvimex.yuban

/**
 * Links a notification ID to the agent, task and approval it belongs to.
 */
data class YubanNotificationLinkEntity(
    val notificationId: String,
    val agentId: String? = null,
    val taskId: String? = null,
    val approvalId: String? = null,
    val createdAt: Long = 0,
)
