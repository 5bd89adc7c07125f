package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

import app.garvimex.ask.AskConversation

import kotlinx.coroutines.flow.Flow

/** Ask conversations and their messages. */
@Dao
abstract class AskDao {
    @Query("SELECT * FROM ask_conversations ORDER BY createdAt DESC, id DESC LIMIT 1")
    abstract suspend fun latest(): AskConversationEntity?

    @Query("SELECT * FROM ask_conversations WHERE id = :id")
    abstract suspend fun conversation(id: Long): AskConversationEntity?

    @Insert
    abstract suspend fun insertConversation(row: AskConversationEntity): Long

    /** The owner's title; see [nameConversation] for the automatic one. */
    @Query("UPDATE ask_conversations SET title = :title WHERE id = :id")
    abstract suspend fun rename(id: Long, title: String)

    /** Names a conversation from its question only while it has no title, so a rename stays. */
    @Query("UPDATE ask_conversations SET title = :title WHERE id = :id AND title = ''")
    abstract suspend fun nameConversation(id: Long, title: String)

    /** Its messages go with it (ON DELETE CASCADE). */
    @Query("DELETE FROM ask_conversations WHERE id = :id")
    abstract suspend fun delete(id: Long)

    @Query("SELECT * FROM ask_messages WHERE conversationId = :conversationId ORDER BY at, id")
    abstract suspend fun messages(conversationId: Long): List<AskMessageEntity>

    @Query("SELECT * FROM ask_messages WHERE id = :id")
    abstract suspend fun message(id: Long): AskMessageEntity?

    @Query("UPDATE ask_messages SET actionJson = :json WHERE id = :id")
    abstract suspend fun setAction(id: Long, json: String)

    @Insert
    protected abstract suspend fun insertMessage(row: AskMessageEntity): Long

    /** Saves a question and its answer together and returns their ids. */
    @Transaction
    open suspend fun saveExchange(user: AskMessageEntity, assistant: AskMessageEntity): Pair<Long, Long> =
        insertMessage(user) to insertMessage(assistant)

    /**
     * Conversations with at least one message, newest activity first. A non-blank [query] keeps
     * those whose title or any message contains it; the preview is the last message.
     */
    @Query(
        "SELECT c.id AS id, c.title AS title, " +
            "(SELECT m.text FROM ask_messages m WHERE m.conversationId = c.id ORDER BY m.at DESC, m.id DESC LIMIT 1) AS preview, " +
            "(SELECT MAX(m.at) FROM ask_messages m WHERE m.conversationId = c.id) AS updatedAt, " +
            "(SELECT COUNT(*) FROM ask_messages m WHERE m.conversationId = c.id) AS messageCount " +
            "FROM ask_conversations c WHERE EXISTS (SELECT 1 FROM ask_messages m WHERE m.conversationId = c.id) " +
            "AND (:query = '' OR instr(c.title, :query) > 0 OR EXISTS (SELECT 1 FROM ask_messages m " +
            "WHERE m.conversationId = c.id AND instr(m.text, :query) > 0)) ORDER BY updatedAt DESC, c.id DESC LIMIT :limit",
    )
    abstract fun history(query: String, limit: Int): Flow<List<AskConversation>>
}
