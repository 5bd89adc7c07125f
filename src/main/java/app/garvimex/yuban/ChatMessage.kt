package app.garvimex.yuban

/** 聊天消息。 */
data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Long,
    val taskId: String? = null,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val status: String? = null,
)
