package app.garvimex.ask

/**
 * One entry in the list that history returns.
 */
data class AskConversation(
    val id: Long, val title: String, val preview: String, val updatedAt: Long,
    /** How many messages the conversation holds. */
    val messageCount: Int = 0,
)
