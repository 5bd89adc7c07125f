package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

// Room implementation of MemoryDao: runs the write queries for memory items, events,
// pending digests and usage counters on the Room database.
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ArrayInDataClass", "RedundantVisibilityModifier", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  protected override suspend fun clearDoneHint(id: Long, lines: String) {
    // false requests a writable connection, and true runs the statement inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET doneHintLineId = NULL, doneHintAt = NULL, dismissedDoneLinesJson = ? WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindText(_argIndex, lines)
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun setStrongReminder(id: Long, on: Boolean) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "UPDATE memory_items SET strongReminder = ? WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  // Booleans are stored as 0/1 integers.
                  val _tmp: Int = if (on) 1 else 0
                  _stmt.bindLong(_argIndex, _tmp.toLong())
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun deleteItem(id: Long) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET deleted = 1, doneHintLineId = NULL, doneHintAt = NULL\n        WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  protected override suspend fun updateItemRow(
    id: Long,
    content: String,
    dueAt: Long?,
    dueText: String?,
    who: String?,
    at: Long,
  ) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET content = ?, dueAt = ?, dueText = ?, who = ?,\n        editedAt = ?, reminderVersion = reminderVersion + CASE WHEN dueAt IS NOT ? OR dueText IS NOT ? THEN 1 ELSE 0 END\n        WHERE id = ? AND deleted = 0"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindText(_argIndex, content)
                  _argIndex = 2
                  if (dueAt == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindLong(_argIndex, dueAt)
                  }
                  _argIndex = 3
                  if (dueText == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindText(_argIndex, dueText)
                  }
                  _argIndex = 4
                  if (who == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindText(_argIndex, who)
                  }
                  _argIndex = 5
                  _stmt.bindLong(_argIndex, at)
                  _argIndex = 6
                  // Params 6 and 7 repeat dueAt and dueText for the change test, so they must be
                  // bound exactly like params 2 and 3.
                  if (dueAt == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindLong(_argIndex, dueAt)
                  }
                  _argIndex = 7
                  if (dueText == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindText(_argIndex, dueText)
                  }
                  _argIndex = 8
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun removePendingDigest(id: String) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "DELETE FROM digest_pending WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindText(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun addUsageRow(
    day: String,
    purpose: String,
    p: Long,
    c: Long,
  ) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE llm_usage_v2 SET promptTokens = promptTokens + ?, completionTokens = completionTokens + ?, calls = calls + 1 WHERE day = ? AND purpose = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, p)
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, c)
                  _argIndex = 3
                  _stmt.bindText(_argIndex, day)
                  _argIndex = 4
                  _stmt.bindText(_argIndex, purpose)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun setItemStatus(
    id: Long,
    status: String,
    at: Long,
  ) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET status = ?, statusChangedAt = ?,\n        doneHintLineId = CASE WHEN ? IN ('Done', 'Ignored') THEN NULL ELSE doneHintLineId END,\n        doneHintAt = CASE WHEN ? IN ('Done', 'Ignored') THEN NULL ELSE doneHintAt END,\n        doneAt = CASE WHEN ? = 'Done' THEN ? ELSE NULL END,\n        sortOrder = CASE WHEN ? = 'Accepted' THEN\n            (SELECT COALESCE(MIN(i.sortOrder) - 1, 0) FROM memory_items i\n             LEFT JOIN memory_events e ON e.id = i.eventId\n             WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Accepted' AND i.category IN ('\u5f85\u529e', '\u7ea6\u5b9a', '\u5907\u5fd8'))\n            ELSE sortOrder END WHERE id = ? AND deleted = 0"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindText(_argIndex, status)
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, at)
                  _argIndex = 3
                  _stmt.bindText(_argIndex, status)
                  _argIndex = 4
                  _stmt.bindText(_argIndex, status)
                  _argIndex = 5
                  _stmt.bindText(_argIndex, status)
                  _argIndex = 6
                  _stmt.bindLong(_argIndex, at)
                  _argIndex = 7
                  _stmt.bindText(_argIndex, status)
                  _argIndex = 8
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun setSortOrder(id: Long, order: Long) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "UPDATE memory_items SET sortOrder = ? WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, order)
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun setImportant(id: Long, important: Boolean) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "UPDATE memory_events SET important = ? WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  val _tmp: Int = if (important) 1 else 0
                  _stmt.bindLong(_argIndex, _tmp.toLong())
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  protected override suspend fun updateStarred(
    id: Long,
    starred: Boolean,
    at: Long?,
  ) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_events SET starred = ?, starredAt = ? WHERE id = ? AND deleted = 0"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  val _tmp: Int = if (starred) 1 else 0
                  _stmt.bindLong(_argIndex, _tmp.toLong())
                  _argIndex = 2
                  if (at == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindLong(_argIndex, at)
                  }
                  _argIndex = 3
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun unmerge(id: Long) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET mergedInto = NULL, noMerge = 1 WHERE id = ? AND deleted = 0 AND mergedInto IS NOT NULL AND EXISTS (SELECT 1 FROM memory_items p WHERE p.id = memory_items.mergedInto AND p.deleted = 0)"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun mergeInto(
    id: Long,
    target: Long,
  ) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String =
              "UPDATE memory_items SET mergedInto = ? WHERE deleted = 0 AND editedAt IS NULL AND (id = ? OR mergedInto = ?) AND ? != ? AND EXISTS (SELECT 1 FROM memory_items src WHERE src.id = ? AND src.deleted = 0 AND src.editedAt IS NULL) AND EXISTS (SELECT 1 FROM memory_items p WHERE p.id = ? AND p.deleted = 0 AND p.mergedInto IS NULL)"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, target)
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _argIndex = 3
                  _stmt.bindLong(_argIndex, id)
                  _argIndex = 4
                  _stmt.bindLong(_argIndex, id)
                  _argIndex = 5
                  _stmt.bindLong(_argIndex, target)
                  _argIndex = 6
                  _stmt.bindLong(_argIndex, id)
                  _argIndex = 7
                  _stmt.bindLong(_argIndex, target)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun setMergeParent(id: Long, target: Long?) {
    // Sets or clears the parent with no checks on either row. Passing null detaches.
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "UPDATE memory_items SET mergedInto = ? WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  if (target == null) {
                    _stmt.bindNull(_argIndex)
                  } else {
                    _stmt.bindLong(_argIndex, target)
                  }
                  _argIndex = 2
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public override suspend fun hideEvent(id: Long) {
    return performSuspending(__db, false, true) { _connection ->
          val _sql: String = "UPDATE memory_events SET deleted = 1 WHERE id = ?"
          _connection.prepare(_sql).use { _stmt ->
                  var _argIndex: Int = 1
                  _stmt.bindLong(_argIndex, id)
                  _stmt.step()
                  Unit
              }
        }
  }

  public companion object {
    /**
     * This DAO needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
