/*
 * Immutable record of one message in a conversation, compared by value.
 */
package app.garvimex.yuban

/**
 * The six leading fields have no defaults; taskId and status default to null, and both flags
 * default to false.
 */
data class YubanMessageEntity(
    val id: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val timestamp: Long,
    val seq: Long,
    val taskId: String? = null,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val status: String? = null,
)
