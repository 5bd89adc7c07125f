package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garvimex.ask.AskConversation
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Room implementation of [AskDao], in the shape the other DAO implementations have. */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class AskDao_Impl(
  private val __db: RoomDatabase,
) : AskDao() {
  private val __insertAdapterOfAskConversationEntity: EntityInsertAdapter<AskConversationEntity> = object : EntityInsertAdapter<AskConversationEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `ask_conversations` (`id`,`createdAt`,`title`) VALUES (nullif(?, 0),?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AskConversationEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.createdAt)
      statement.bindText(3, entity.title)
    }
  }

  private val __insertAdapterOfAskMessageEntity: EntityInsertAdapter<AskMessageEntity> = object : EntityInsertAdapter<AskMessageEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `ask_messages` (`id`,`conversationId`,`role`,`text`,`sourcesJson`,`at`,`error`,`actionJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AskMessageEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.conversationId)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.text)
      statement.bindText(5, entity.sourcesJson)
      statement.bindLong(6, entity.at)
      val _tmpError: String? = entity.error
      if (_tmpError == null) statement.bindNull(7) else statement.bindText(7, _tmpError)
      val _tmpActionJson: String? = entity.actionJson
      if (_tmpActionJson == null) statement.bindNull(8) else statement.bindText(8, _tmpActionJson)
    }
  }

  public override suspend fun insertConversation(row: AskConversationEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAskConversationEntity.insertAndReturnId(_connection, row)
  }

  protected override suspend fun insertMessage(row: AskMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAskMessageEntity.insertAndReturnId(_connection, row)
  }

  public override suspend fun saveExchange(user: AskMessageEntity, assistant: AskMessageEntity): Pair<Long, Long> = performInTransactionSuspending(__db) {
    super@AskDao_Impl.saveExchange(user, assistant)
  }

  public override suspend fun latest(): AskConversationEntity? = conversationQuery("SELECT * FROM ask_conversations ORDER BY createdAt DESC, id DESC LIMIT 1", null)

  public override suspend fun conversation(id: Long): AskConversationEntity? = conversationQuery("SELECT * FROM ask_conversations WHERE id = ?", id)

  private suspend fun conversationQuery(_sql: String, id: Long?): AskConversationEntity? = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (id != null) _stmt.bindLong(1, id)
      if (_stmt.step()) {
        AskConversationEntity(
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
          _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
          _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
        )
      } else {
        null
      }
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun rename(id: Long, title: String): Unit = update("UPDATE ask_conversations SET title = ? WHERE id = ?", title, id)

  public override suspend fun nameConversation(id: Long, title: String): Unit = update("UPDATE ask_conversations SET title = ? WHERE id = ? AND title = ''", title, id)

  public override suspend fun setAction(id: Long, json: String): Unit = update("UPDATE ask_messages SET actionJson = ? WHERE id = ?", json, id)

  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM ask_conversations WHERE id = ?")
    try {
      _stmt.bindLong(1, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Binds [text] to parameter 1 and [id] to parameter 2. */
  private suspend fun update(_sql: String, text: String, id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, text)
      _stmt.bindLong(2, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun messages(conversationId: Long): List<AskMessageEntity> = messageQuery("SELECT * FROM ask_messages WHERE conversationId = ? ORDER BY at, id", conversationId)

  public override suspend fun message(id: Long): AskMessageEntity? = messageQuery("SELECT * FROM ask_messages WHERE id = ?", id).firstOrNull()

  private suspend fun messageQuery(_sql: String, arg: Long): List<AskMessageEntity> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, arg)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
      val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
      val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
      val _columnIndexOfSourcesJson: Int = getColumnIndexOrThrow(_stmt, "sourcesJson")
      val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
      val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
      val _columnIndexOfActionJson: Int = getColumnIndexOrThrow(_stmt, "actionJson")
      val _result: MutableList<AskMessageEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(
          AskMessageEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getLong(_columnIndexOfConversationId),
            _stmt.getText(_columnIndexOfRole),
            _stmt.getText(_columnIndexOfText),
            _stmt.getText(_columnIndexOfSourcesJson),
            _stmt.getLong(_columnIndexOfAt),
            if (_stmt.isNull(_columnIndexOfError)) null else _stmt.getText(_columnIndexOfError),
            if (_stmt.isNull(_columnIndexOfActionJson)) null else _stmt.getText(_columnIndexOfActionJson),
          ),
        )
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun history(query: String, limit: Int): Flow<List<AskConversation>> {
    val _sql: String =
        "SELECT c.id AS id, c.title AS title, " +
            "(SELECT m.text FROM ask_messages m WHERE m.conversationId = c.id ORDER BY m.at DESC, m.id DESC LIMIT 1) AS preview, " +
            "(SELECT MAX(m.at) FROM ask_messages m WHERE m.conversationId = c.id) AS updatedAt, " +
            "(SELECT COUNT(*) FROM ask_messages m WHERE m.conversationId = c.id) AS messageCount " +
            "FROM ask_conversations c WHERE EXISTS (SELECT 1 FROM ask_messages m WHERE m.conversationId = c.id) " +
            "AND (?1 = '' OR instr(c.title, ?1) > 0 OR EXISTS (SELECT 1 FROM ask_messages m " +
            "WHERE m.conversationId = c.id AND instr(m.text, ?1) > 0)) ORDER BY updatedAt DESC, c.id DESC LIMIT ?2"
    return createFlow(__db, false, arrayOf("ask_conversations", "ask_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, query)
        _stmt.bindLong(2, limit.toLong())
        val _result: MutableList<AskConversation> = mutableListOf()
        while (_stmt.step()) {
          _result.add(AskConversation(_stmt.getLong(0), _stmt.getText(1), _stmt.getText(2), _stmt.getLong(3), _stmt.getLong(4).toInt()))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /** This DAO needs no type converters. */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
