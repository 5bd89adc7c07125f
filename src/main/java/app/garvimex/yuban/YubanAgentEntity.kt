/*
 * Room row for one cached agent in yuban_agents, keyed by id, where every column but id and name
 * has a default.
 */
package app.garvimex.yuban

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * cachedAt defaults to 0, so a row saved without setting it is removed by pruneAgents with any
 * positive cutoff.
 */
@Entity(tableName = "yuban_agents")
data class YubanAgentEntity(
    @PrimaryKey val id: String,
    val name: String,
    val role: String = "",
    val tone: String = "",
    val permissions: String = "ask",
    val modelTier: String = "default",
    val status: String = "active",
    val owner: String = "local-user",
    val running: Int = 0,
    val waitingApproval: Int = 0,
    val total: Int = 0,
    val lastActivityAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val version: Int = 1,
    val instructions: String = "",
    val workspaceRoot: String = "",
    val cachedAt: Long = 0
)
