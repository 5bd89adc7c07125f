/*
 * Room row for one cached approval request in yuban_approvals, keyed by id and tied to an agent
 * through agentId.
 */
package app.garvimex.yuban

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * decidedAt stays null while the approval is pending, which is what approvals() filters on, and
 * markDecided sets it together with status.
 */
@Entity(tableName = "yuban_approvals")
data class YubanApprovalEntity(
    @PrimaryKey val id: String,
    val agentId: String = "",
    val taskId: String? = null,
    val title: String = "",
    val impact: String = "",
    val kind: String = "",
    val source: String = "action",
    val status: String = "pending",
    val token: String = "",
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val legacyActionId: String? = null,
    val decidedAt: Long? = null,
    val cachedAt: Long = 0
)
