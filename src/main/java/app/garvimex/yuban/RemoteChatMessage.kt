/*
 * Holds one chat message's id, role, content and Long timestamp, compared by value.
 */
package app.garvimex.yuban

data class RemoteChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val timestamp: Long,
)
