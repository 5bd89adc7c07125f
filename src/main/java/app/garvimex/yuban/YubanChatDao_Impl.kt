/*
 * Implements YubanChatDao on a RoomDatabase with prepared SQLite statements. Upserts go through
 * two insert adapters that write every column with INSERT OR REPLACE. Other writes share write,
 * which binds and steps one statement. Reads share conversationsWhere, messagesWhere, countWhere
 * and nullableLong, which bind through a lambda, step, map rows and close the statement in
 * finally. performSuspending is called read-write inside a transaction for writes, and read-only
 * without one for reads. Message paging orders by timestamp and then by seq, newest first.
 */
package app.garvimex.yuban

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room DAO over the chat tables `conversation` and `message`, in the shape of the other hand-written
 * *_Impl classes: every write runs in a transaction, every read read-only outside one.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class YubanChatDao_Impl(
  __db: RoomDatabase,
) : YubanChatDao {
  private val __db: RoomDatabase = __db

  private val __insertAdapterOfYubanConversationEntity: EntityInsertAdapter<YubanConversationEntity> =
      object : EntityInsertAdapter<YubanConversationEntity>() {
    // On a unique-constraint conflict SQLite deletes the existing row and inserts this one, so
    // every column takes the entity's value, not just the changed ones.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `conversation` (`id`,`title`,`updatedAt`,`lastSyncedAt`,`messageCount`,`oldestSyncedAt`,`newestSyncedAt`,`remoteId`,`fullyCached`,`agentId`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Positions follow the column list. Booleans are stored as 1 or 0, and a null remoteId or
    // agentId is stored as SQL NULL.
    protected override fun bind(statement: SQLiteStatement, entity: YubanConversationEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.title)
      statement.bindLong(3, entity.updatedAt)
      statement.bindLong(4, entity.lastSyncedAt)
      statement.bindLong(5, entity.messageCount.toLong())
      statement.bindLong(6, entity.oldestSyncedAt)
      statement.bindLong(7, entity.newestSyncedAt)
      bindTextOrNull(statement, 8, entity.remoteId)
      statement.bindLong(9, if (entity.fullyCached) 1L else 0L)
      bindTextOrNull(statement, 10, entity.agentId)
    }
  }

  private val __insertAdapterOfYubanMessageEntity: EntityInsertAdapter<YubanMessageEntity> =
      object : EntityInsertAdapter<YubanMessageEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `message` (`id`,`conversationId`,`role`,`content`,`timestamp`,`seq`,`taskId`,`pending`,`failed`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Same scheme as the conversation adapter: taskId and status may be NULL, and pending and
    // failed become 1 or 0.
    protected override fun bind(statement: SQLiteStatement, entity: YubanMessageEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.conversationId)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.content)
      statement.bindLong(5, entity.timestamp)
      statement.bindLong(6, entity.seq)
      bindTextOrNull(statement, 7, entity.taskId)
      statement.bindLong(8, if (entity.pending) 1L else 0L)
      statement.bindLong(9, if (entity.failed) 1L else 0L)
      bindTextOrNull(statement, 10, entity.status)
    }
  }

  public override suspend fun upsertConversation(row: YubanConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanConversationEntity.insert(_connection, row)
  }

  /**
   * The whole list is inserted inside one transaction, so a failure part-way rolls back every row
   * of the batch.
   */
  public override suspend fun upsertConversations(rows: List<YubanConversationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanConversationEntity.insert(_connection, rows)
  }

  public override suspend fun upsertMessages(rows: List<YubanMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfYubanMessageEntity.insert(_connection, rows)
  }

  /**
   * Runs the shared row mapper and takes the first row; no match gives null.
   */
  public override suspend fun conversation(id: String): YubanConversationEntity? =
      conversationsWhere("SELECT * FROM conversation WHERE id = ?") { bindText(1, id) }.firstOrNull()

  /**
   * There are no parameters to bind, so the bind lambda is empty; results come most recently
   * updated first.
   */
  public override suspend fun conversations(): List<YubanConversationEntity> =
      conversationsWhere("SELECT * FROM conversation ORDER BY updatedAt DESC") { }

  /**
   * Overwrites all five sync columns at once. If no conversation has this id, the UPDATE changes
   * nothing and reports no error.
   */
  public override suspend fun markSynced(id: String, syncedAt: Long, count: Int, oldest: Long, newest: Long, fullyCached: Boolean): Unit =
      write("UPDATE conversation SET lastSyncedAt = ?, messageCount = ?, oldestSyncedAt = ?, newestSyncedAt = ?, fullyCached = ? WHERE id = ?") {
    bindLong(1, syncedAt)
    bindLong(2, count.toLong())
    bindLong(3, oldest)
    bindLong(4, newest)
    bindLong(5, if (fullyCached) 1L else 0L)
    bindText(6, id)
  }

  /**
   * A null remoteId is bound as NULL, which clears any earlier link.
   */
  public override suspend fun bindRemote(id: String, remoteId: String?): Unit =
      write("UPDATE conversation SET remoteId = ? WHERE id = ?") {
    bindTextOrNull(this, 1, remoteId)
    bindText(2, id)
  }

  /**
   * A null title is written as NULL too, replacing the stored title rather than keeping it.
   */
  public override suspend fun touch(id: String, title: String?, updatedAt: Long, count: Int): Unit =
      write("UPDATE conversation SET updatedAt = ?, messageCount = ?, title = ? WHERE id = ?") {
    bindLong(1, updatedAt)
    bindLong(2, count.toLong())
    bindTextOrNull(this, 3, title)
    bindText(4, id)
  }

  /**
   * This statement itself removes only the conversation row; deleteMessages clears its messages.
   */
  public override suspend fun deleteConversation(id: String): Unit =
      write("DELETE FROM conversation WHERE id = ?") { bindText(1, id) }

  public override suspend fun message(id: String): YubanMessageEntity? =
      messagesWhere("SELECT * FROM message WHERE id = ?") { bindText(1, id) }.firstOrNull()

  public override suspend fun deleteMessage(id: String): Unit =
      write("DELETE FROM message WHERE id = ?") { bindText(1, id) }

  /**
   * Returns the earliest user message by timestamp, or null when the conversation has none or its
   * content is NULL. Among equal timestamps SQLite may pick any one.
   */
  public override suspend fun firstUserContent(conversationId: String): String? =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(
        "SELECT content FROM message WHERE conversationId = ? AND role = 'user' ORDER BY timestamp ASC LIMIT 1")
    try {
      _stmt.bindText(1, conversationId)
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns rows newest first, with seq breaking ties. For rows (10,1), (20,1) and (20,2) as
   * (timestamp, seq) and a limit of 2, it returns (20,2) then (20,1).
   */
  public override suspend fun latest(conversationId: String, limit: Int): List<YubanMessageEntity> =
      messagesWhere("SELECT * FROM message WHERE conversationId = ? ORDER BY timestamp DESC, seq DESC LIMIT ?") {
    bindText(1, conversationId)
    bindLong(2, limit.toLong())
  }

  /**
   * MAX over no rows yields NULL, which nullableLong turns into null.
   */
  public override suspend fun newestTimestamp(conversationId: String): Long? =
      nullableLong("SELECT MAX(timestamp) FROM message WHERE conversationId = ?", conversationId)

  public override suspend fun oldestTimestamp(conversationId: String): Long? =
      nullableLong("SELECT MIN(timestamp) FROM message WHERE conversationId = ?", conversationId)

  /**
   * Keyset paging before the cursor pair. With cursor (20, 2), the rows (20, 1) and (10, 5)
   * qualify, while (20, 2) and (20, 3) do not. The timestamp is bound twice because it fills two
   * placeholders.
   */
  public override suspend fun older(conversationId: String, timestamp: Long, seq: Long, limit: Int): List<YubanMessageEntity> =
      messagesWhere("SELECT * FROM message WHERE conversationId = ? AND (timestamp < ? OR (timestamp = ? AND seq < ?)) ORDER BY timestamp DESC, seq DESC LIMIT ?") {
    bindText(1, conversationId)
    bindLong(2, timestamp)
    bindLong(3, timestamp)
    bindLong(4, seq)
    bindLong(5, limit.toLong())
  }

  /**
   * Uses the same predicate as older but has no limit, so it counts every message that comes
   * before the cursor.
   */
  public override suspend fun olderCount(conversationId: String, timestamp: Long, seq: Long): Int =
      (countWhere("SELECT COUNT(*) FROM message WHERE conversationId = ? AND (timestamp < ? OR (timestamp = ? AND seq < ?))") {
    bindText(1, conversationId)
    bindLong(2, timestamp)
    bindLong(3, timestamp)
    bindLong(4, seq)
  })

  public override suspend fun count(conversationId: String): Int =
      countWhere("SELECT COUNT(*) FROM message WHERE conversationId = ?") { bindText(1, conversationId) }

  public override suspend fun deleteMessages(conversationId: String): Unit =
      write("DELETE FROM message WHERE conversationId = ?") { bindText(1, conversationId) }

  /**
   * Steps the statement once inside a transaction and ignores the result. The statement is closed
   * even when binding or stepping throws.
   */
  private suspend fun write(sql: String, bind: SQLiteStatement.() -> Unit): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bind()
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No result row gives 0; otherwise the count is read as a Long and narrowed with toInt.
   */
  private suspend fun countWhere(sql: String, bind: SQLiteStatement.() -> Unit): Int =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bind()
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds only the conversation id at position 1, so it fits only queries with that single
   * parameter.
   */
  private suspend fun nullableLong(sql: String, conversationId: String): Long? =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bindText(1, conversationId)
      if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * Column positions are looked up by name once before the loop, and a missing column throws. The
   * constructor arguments are positional and must follow the entity's parameter order.
   */
  private suspend fun conversationsWhere(sql: String, bind: SQLiteStatement.() -> Unit): List<YubanConversationEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bind()
      val _id: Int = getColumnIndexOrThrow(_stmt, "id")
      val _title: Int = getColumnIndexOrThrow(_stmt, "title")
      val _updatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _lastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
      val _messageCount: Int = getColumnIndexOrThrow(_stmt, "messageCount")
      val _oldestSyncedAt: Int = getColumnIndexOrThrow(_stmt, "oldestSyncedAt")
      val _newestSyncedAt: Int = getColumnIndexOrThrow(_stmt, "newestSyncedAt")
      val _remoteId: Int = getColumnIndexOrThrow(_stmt, "remoteId")
      val _fullyCached: Int = getColumnIndexOrThrow(_stmt, "fullyCached")
      val _agentId: Int = getColumnIndexOrThrow(_stmt, "agentId")
      val _result: MutableList<YubanConversationEntity> = mutableListOf()
      while (_stmt.step()) {
        // messageCount is narrowed from Long, fullyCached is true for any non-zero value, and a
        // NULL remoteId or agentId becomes null.
        _result.add(YubanConversationEntity(
          _stmt.getText(_id),
          _stmt.getText(_title),
          _stmt.getLong(_updatedAt),
          _stmt.getLong(_lastSyncedAt),
          _stmt.getLong(_messageCount).toInt(),
          _stmt.getLong(_oldestSyncedAt),
          _stmt.getLong(_newestSyncedAt),
          if (_stmt.isNull(_remoteId)) null else _stmt.getText(_remoteId),
          _stmt.getLong(_fullyCached).toInt() != 0,
          if (_stmt.isNull(_agentId)) null else _stmt.getText(_agentId),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  private suspend fun messagesWhere(sql: String, bind: SQLiteStatement.() -> Unit): List<YubanMessageEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      _stmt.bind()
      val _id: Int = getColumnIndexOrThrow(_stmt, "id")
      val _conversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _role: Int = getColumnIndexOrThrow(_stmt, "role")
      val _content: Int = getColumnIndexOrThrow(_stmt, "content")
      val _timestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _seq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _taskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
      val _pending: Int = getColumnIndexOrThrow(_stmt, "pending")
      val _failed: Int = getColumnIndexOrThrow(_stmt, "failed")
      val _status: Int = getColumnIndexOrThrow(_stmt, "status")
      val _result: MutableList<YubanMessageEntity> = mutableListOf()
      // pending and failed are true for any non-zero value, and a NULL taskId or status becomes
      // null.
      while (_stmt.step()) {
        _result.add(YubanMessageEntity(
          _stmt.getText(_id),
          _stmt.getText(_conversationId),
          _stmt.getText(_role),
          _stmt.getText(_content),
          _stmt.getLong(_timestamp),
          _stmt.getLong(_seq),
          if (_stmt.isNull(_taskId)) null else _stmt.getText(_taskId),
          _stmt.getLong(_pending).toInt() != 0,
          _stmt.getLong(_failed).toInt() != 0,
          if (_stmt.isNull(_status)) null else _stmt.getText(_status),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every column maps to text or integer without a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Routes null to bindNull, since bindText accepts only non-null text.
     */
    private fun bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
      if (value == null) statement.bindNull(index) else statement.bindText(index, value)
    }
  }
}
