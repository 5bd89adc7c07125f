package app.garvimex.yuban

/** 会话列表摘要。 */
data class ChatSessionSummary(
    val id: String,
    val title: String,
    val count: Int,
    val updatedAt: Long,
    val current: Boolean,
)
