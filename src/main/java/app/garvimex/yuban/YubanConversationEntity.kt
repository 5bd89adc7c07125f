/*
 * Immutable record of one conversation holding its title, update time and sync bookkeeping,
 * compared by value.
 */
package app.garvimex.yuban

/**
 * Only id, title and updatedAt lack default values.
 */
data class YubanConversationEntity(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val lastSyncedAt: Long = 0,
    val messageCount: Int = 0,
    val oldestSyncedAt: Long = 0,
    val newestSyncedAt: Long = 0,
    val remoteId: String? = null,
    val fullyCached: Boolean = false,
    val agentId: String? = null,
)
