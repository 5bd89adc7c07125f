/*
 * Reads and writes the conversation and message tables through Room. Conversation rows are
 * replaced whole by the upserts or patched a few columns at a time by id, while messages are
 * written in batches and read newest first. latest, older and olderCount share one ordering,
 * timestamp then seq, so a page from latest followed by older calls that pass its last row's pair
 * steps backward through a conversation, provided no two of its rows share both values.
 */
package app.garvimex.yuban

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface YubanChatDao {
    @Query("SELECT * FROM conversation WHERE id = :id")
    suspend fun conversation(id: String): YubanConversationEntity?

    @Query("SELECT * FROM conversation ORDER BY updatedAt DESC")
    suspend fun conversations(): List<YubanConversationEntity>

    /**
     * REPLACE deletes any existing row with the same id and inserts the new one, so every column,
     * sync fields included, takes the value the passed entity carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversation(row: YubanConversationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversations(rows: List<YubanConversationEntity>)

    @Query(
        "UPDATE conversation SET lastSyncedAt = :syncedAt, messageCount = :count, oldestSyncedAt = :oldest, newestSyncedAt = :newest, fullyCached = :fullyCached WHERE id = :id"
    )
    /**
     * Patches only the sync columns; title and updatedAt keep their values, and an id with no row
     * changes nothing.
     */
    suspend fun markSynced(id: String, syncedAt: Long, count: Int, oldest: Long, newest: Long, fullyCached: Boolean)

    @Query("UPDATE conversation SET remoteId = :remoteId WHERE id = :id")
    suspend fun bindRemote(id: String, remoteId: String?)

    @Query("UPDATE conversation SET updatedAt = :updatedAt, messageCount = :count, title = :title WHERE id = :id")
    suspend fun touch(id: String, title: String?, updatedAt: Long, count: Int)

    /**
     * Removes only the conversation row; its messages stay until deleteMessages is called with the
     * same id.
     */
    @Query("DELETE FROM conversation WHERE id = :id")
    suspend fun deleteConversation(id: String)

    @Query("SELECT * FROM message WHERE id = :id")
    suspend fun message(id: String): YubanMessageEntity?

    @Query("DELETE FROM message WHERE id = :id")
    suspend fun deleteMessage(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(rows: List<YubanMessageEntity>)

    /**
     * Content of the earliest user message in the conversation, if any.
     */
    @Query(
        "SELECT content FROM message WHERE conversationId = :conversationId AND role = 'user' ORDER BY timestamp ASC LIMIT 1"
    )
    suspend fun firstUserContent(conversationId: String): String?

    @Query(
        "SELECT * FROM message WHERE conversationId = :conversationId ORDER BY timestamp DESC, seq DESC LIMIT :limit"
    )
    suspend fun latest(conversationId: String, limit: Int): List<YubanMessageEntity>

    /**
     * MAX and MIN give NULL for a conversation with no messages, hence the nullable results.
     */
    @Query("SELECT MAX(timestamp) FROM message WHERE conversationId = :conversationId")
    suspend fun newestTimestamp(conversationId: String): Long?

    @Query("SELECT MIN(timestamp) FROM message WHERE conversationId = :conversationId")
    suspend fun oldestTimestamp(conversationId: String): Long?

    /**
     * Rows strictly before a `(timestamp, seq)` cursor, NEWEST FIRST.
     */
    @Query(
        "SELECT * FROM message WHERE conversationId = :conversationId AND (timestamp < :timestamp OR (timestamp = :timestamp AND seq < :seq)) " +
            "ORDER BY timestamp DESC, seq DESC LIMIT :limit"
    )
    /**
     * Example: rows (100,1), (100,2), (200,1) and cursor (100,2) return only (100,1); the same
     * cursor makes olderCount return 1.
     */
    suspend fun older(conversationId: String, timestamp: Long, seq: Long, limit: Int): List<YubanMessageEntity>

    /**
     * Number of rows before a `(timestamp, seq)` cursor; `seq` breaks ties between messages
     * that share the same timestamp.
     */
    @Query("SELECT COUNT(*) FROM message WHERE conversationId = :conversationId AND (timestamp < :timestamp OR (timestamp = :timestamp AND seq < :seq))")
    suspend fun olderCount(conversationId: String, timestamp: Long, seq: Long): Int

    /**
     * Counts the stored rows directly, independent of the messageCount column written by
     * markSynced and touch.
     */
    @Query("SELECT COUNT(*) FROM message WHERE conversationId = :conversationId")
    suspend fun count(conversationId: String): Int

    @Query("DELETE FROM message WHERE conversationId = :conversationId")
    suspend fun deleteMessages(conversationId: String)
}
