/*
 * Room data access for three cached tables: agents, approval requests and notification links. Each
 * insert replaces any row with the same primary key. The prune queries delete rows older than a
 * cutoff the caller gives. An approval counts as pending while decidedAt is null, so markDecided
 * drops it from approvals().
 */
package app.garvimex.yuban

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface YubanAgentDao {
    /**
     * Rows are sorted by the status text first and then by name, both by plain string comparison.
     */
    @Query("SELECT * FROM yuban_agents ORDER BY status, name")
    suspend fun agents(): List<YubanAgentEntity>

    @Query("SELECT * FROM yuban_agents WHERE id = :id")
    suspend fun agent(id: String): YubanAgentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAgents(rows: List<YubanAgentEntity>)

    /**
     * Only rows strictly older than the cutoff are removed: with before = 1000, a row cached at
     * 1000 stays and one cached at 999 is deleted.
     */
    @Query("DELETE FROM yuban_agents WHERE cachedAt < :before")
    suspend fun pruneAgents(before: Long)

    @Query("SELECT * FROM yuban_approvals WHERE agentId = :agentId AND decidedAt IS NULL ORDER BY createdAt DESC")
    suspend fun approvals(agentId: String): List<YubanApprovalEntity>

    @Query("SELECT * FROM yuban_approvals WHERE id = :id")
    suspend fun approval(id: String): YubanApprovalEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertApprovals(rows: List<YubanApprovalEntity>)

    /**
     * An unknown id updates nothing. A later upsert with decidedAt null replaces the whole row and
     * makes the approval pending again.
     */
    @Query("UPDATE yuban_approvals SET status = :status, decidedAt = :at WHERE id = :id")
    suspend fun markDecided(id: String, status: String, at: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertNotificationLink(row: YubanNotificationLinkEntity)

    @Query("SELECT * FROM yuban_notification_links WHERE notificationId = :notificationId")
    suspend fun notificationLink(notificationId: String): YubanNotificationLinkEntity?

    @Query("DELETE FROM yuban_notification_links WHERE notificationId = :notificationId")
    suspend fun deleteNotificationLink(notificationId: String)

    @Query("DELETE FROM yuban_notification_links WHERE createdAt < :before")
    suspend fun pruneNotificationLinks(before: Long)
}
