package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

// Room implementation of MemoryDao: queries that read merged memory items and statements
// that edit events, assign lines and record done hints.
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * This emits the live children merged into item id, ordered by createdAt with id breaking ties.
   * It emits an empty list when the parent is deleted or missing.
   */
  public override fun mergedItems(id: Long): Flow<List<MemoryItemEntity>> {
    // The LEFT JOIN keeps items with no eventId. It also keeps items whose eventId matches no
    // event row, because e.id is then NULL. If the parent itself is missing or deleted, the EXISTS
    // check makes the result empty.
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n" +
                "        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto = ? AND EXISTS (SELECT 1 FROM memory_items p WHERE p.id = ? AND p.deleted = 0) ORDER BY i.createdAt, i.id"
    // The flow re-runs the query whenever memory_items or memory_events changes, since both tables
    // feed the WHERE clause.
    return createFlow(__db, false, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same id fills both placeholders: the mergedInto match and the parent-existence
        // check.
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name, because SELECT i.* yields only memory_items
        // columns. A renamed or missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDueText: Int = getColumnIndexOrThrow(_stmt, "dueText")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfLineId: Int = getColumnIndexOrThrow(_stmt, "lineId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfStatusChangedAt: Int = getColumnIndexOrThrow(_stmt, "statusChangedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfMergedInto: Int = getColumnIndexOrThrow(_stmt, "mergedInto")
        val _columnIndexOfNoMerge: Int = getColumnIndexOrThrow(_stmt, "noMerge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDoneHintLineId: Int = getColumnIndexOrThrow(_stmt, "doneHintLineId")
        val _columnIndexOfDoneHintAt: Int = getColumnIndexOrThrow(_stmt, "doneHintAt")
        val _columnIndexOfDismissedDoneLinesJson: Int =
            getColumnIndexOrThrow(_stmt, "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        // The list stays empty when no row matches.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          // Non-null columns are read without an isNull check and rely on the schema never storing
          // NULL there.
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDueText: String?
          if (_stmt.isNull(_columnIndexOfDueText)) {
            _tmpDueText = null
          } else {
            _tmpDueText = _stmt.getText(_columnIndexOfDueText)
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpLineId: Long?
          if (_stmt.isNull(_columnIndexOfLineId)) {
            _tmpLineId = null
          } else {
            _tmpLineId = _stmt.getLong(_columnIndexOfLineId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpStatusChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStatusChangedAt)) {
            _tmpStatusChangedAt = null
          } else {
            _tmpStatusChangedAt = _stmt.getLong(_columnIndexOfStatusChangedAt)
          }
          val _tmpSortOrder: Long?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          }
          val _tmpMergedInto: Long?
          if (_stmt.isNull(_columnIndexOfMergedInto)) {
            _tmpMergedInto = null
          } else {
            _tmpMergedInto = _stmt.getLong(_columnIndexOfMergedInto)
          }
          val _tmpNoMerge: Boolean
          // Boolean columns map to true for any nonzero integer.
          _tmpNoMerge = _stmt.getLong(_columnIndexOfNoMerge).toInt() != 0
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpDoneHintLineId: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintLineId)) {
            _tmpDoneHintLineId = null
          } else {
            _tmpDoneHintLineId = _stmt.getLong(_columnIndexOfDoneHintLineId)
          }
          val _tmpDoneHintAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintAt)) {
            _tmpDoneHintAt = null
          } else {
            _tmpDoneHintAt = _stmt.getLong(_columnIndexOfDoneHintAt)
          }
          val _tmpDismissedDoneLinesJson: String
          _tmpDismissedDoneLinesJson = _stmt.getText(_columnIndexOfDismissedDoneLinesJson)
          val _tmpReminderVersion: Long
          _tmpReminderVersion = _stmt.getLong(_columnIndexOfReminderVersion)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStrongReminder: Boolean
          _tmpStrongReminder = _stmt.getLong(_columnIndexOfStrongReminder).toInt() != 0
          _item =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This returns live merged children whose parent is no longer usable, ordered by createdAt and
   * then id.
   */
  public override suspend fun orphanedMergedItems(): List<MemoryItemEntity> {
    // A parent counts as live only when its row and its joined event both have deleted = 0.
    // Children whose parent row has deleted = 1 are left out. Children whose parent is missing, or
    // is not live in that sense, are returned.
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n" +
                "        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NOT NULL AND NOT EXISTS (SELECT 1 FROM memory_items d WHERE d.id = i.mergedInto AND d.deleted = 1)\n" +
                "        AND NOT EXISTS\n" +
                "        (SELECT 1 FROM memory_items p JOIN memory_events pe ON pe.id = p.eventId WHERE p.id = i.mergedInto AND pe.deleted = 0 AND p.deleted = 0)\n" +
                "        ORDER BY i.createdAt, i.id"
    // This is a read-only query run without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDueText: Int = getColumnIndexOrThrow(_stmt, "dueText")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfLineId: Int = getColumnIndexOrThrow(_stmt, "lineId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfStatusChangedAt: Int = getColumnIndexOrThrow(_stmt, "statusChangedAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfMergedInto: Int = getColumnIndexOrThrow(_stmt, "mergedInto")
        val _columnIndexOfNoMerge: Int = getColumnIndexOrThrow(_stmt, "noMerge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfDoneHintLineId: Int = getColumnIndexOrThrow(_stmt, "doneHintLineId")
        val _columnIndexOfDoneHintAt: Int = getColumnIndexOrThrow(_stmt, "doneHintAt")
        val _columnIndexOfDismissedDoneLinesJson: Int =
            getColumnIndexOrThrow(_stmt, "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDueText: String?
          if (_stmt.isNull(_columnIndexOfDueText)) {
            _tmpDueText = null
          } else {
            _tmpDueText = _stmt.getText(_columnIndexOfDueText)
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpLineId: Long?
          if (_stmt.isNull(_columnIndexOfLineId)) {
            _tmpLineId = null
          } else {
            _tmpLineId = _stmt.getLong(_columnIndexOfLineId)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpStatusChangedAt: Long?
          if (_stmt.isNull(_columnIndexOfStatusChangedAt)) {
            _tmpStatusChangedAt = null
          } else {
            _tmpStatusChangedAt = _stmt.getLong(_columnIndexOfStatusChangedAt)
          }
          val _tmpSortOrder: Long?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder)
          }
          val _tmpMergedInto: Long?
          if (_stmt.isNull(_columnIndexOfMergedInto)) {
            _tmpMergedInto = null
          } else {
            _tmpMergedInto = _stmt.getLong(_columnIndexOfMergedInto)
          }
          val _tmpNoMerge: Boolean
          _tmpNoMerge = _stmt.getLong(_columnIndexOfNoMerge).toInt() != 0
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpDoneHintLineId: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintLineId)) {
            _tmpDoneHintLineId = null
          } else {
            _tmpDoneHintLineId = _stmt.getLong(_columnIndexOfDoneHintLineId)
          }
          val _tmpDoneHintAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneHintAt)) {
            _tmpDoneHintAt = null
          } else {
            _tmpDoneHintAt = _stmt.getLong(_columnIndexOfDoneHintAt)
          }
          val _tmpDismissedDoneLinesJson: String
          _tmpDismissedDoneLinesJson = _stmt.getText(_columnIndexOfDismissedDoneLinesJson)
          val _tmpReminderVersion: Long
          _tmpReminderVersion = _stmt.getLong(_columnIndexOfReminderVersion)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStrongReminder: Boolean
          _tmpStrongReminder = _stmt.getLong(_columnIndexOfStrongReminder).toInt() != 0
          _item =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This replaces an event's title, summary and points, and stamps editedAt. Deleted events and
   * unknown ids are left untouched.
   */
  protected override suspend fun editEventRaw(
    id: Long,
    title: String,
    summary: String,
    points: String,
    at: Long,
  ) {
    // SQLite evaluates every right-hand side against the row as it was before the update, so
    // originalTitle = title copies the old title even though title is reassigned in the same
    // statement. The CASE fills the original columns only on the first edit, while editedAt is
    // still NULL. Later edits keep the first snapshot.
    val _sql: String =
        "UPDATE memory_events SET\n" +
                "        originalTitle = CASE WHEN editedAt IS NULL THEN title ELSE originalTitle END,\n" +
                "        originalSummary = CASE WHEN editedAt IS NULL THEN summary ELSE originalSummary END,\n" +
                "        originalPointsJson = CASE WHEN editedAt IS NULL THEN pointsJson ELSE originalPointsJson END,\n" +
                "        title = ?, summary = ?, pointsJson = ?, editedAt = ?\n" +
                "        WHERE id = ? AND deleted = 0"
    // Writes pass inTransaction = true, so each statement runs inside its own transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order follows the placeholders: title, summary, points, at, and then id in the
        // WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, summary)
        _argIndex = 3
        _stmt.bindText(_argIndex, points)
        _argIndex = 4
        _stmt.bindLong(_argIndex, at)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This overwrites pointsJson and originalPointsJson for the row regardless of its deleted flag
   * or editedAt. If no row has that id, it is a no-op.
   */
  protected override suspend fun normalizeEventPoints(
    id: Long,
    points: String,
    original: String?,
  ) {
    val _sql: String =
        "UPDATE memory_events SET pointsJson = ?, originalPointsJson = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, points)
        _argIndex = 2
        // A null original binds SQL NULL, which clears originalPointsJson.
        if (original == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, original)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This reverts an edited event to its first-captured originals.
   */
  protected override suspend fun restoreEventRaw(id: Long) {
    // This runs only when the event was edited and all three originals are present; otherwise it
    // changes nothing. It clears editedAt and the originals, so the next editEventRaw takes a
    // fresh snapshot.
    val _sql: String =
        "UPDATE memory_events SET title = originalTitle, summary = originalSummary,\n" +
                "        pointsJson = originalPointsJson, editedAt = NULL, originalTitle = NULL,\n" +
                "        originalSummary = NULL, originalPointsJson = NULL\n" +
                "        WHERE id = ? AND deleted = 0 AND editedAt IS NOT NULL\n" +
                "        AND originalTitle IS NOT NULL AND originalSummary IS NOT NULL AND originalPointsJson IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This points every listed transcript line at eventId in a single statement. Ids with no
   * matching row are skipped.
   */
  public override suspend fun assignLines(ids: List<Long>, eventId: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE transcript_lines SET eventId = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    // One placeholder is added per id, so the statement uses ids.size + 1 parameters in total and
    // must stay within SQLite's host-parameter limit. An empty list gives "IN ()", which SQLite
    // accepts and which matches no rows. Duplicate ids are harmless.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eventId)
        // The ids start at index 2 because index 1 holds eventId.
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This stamps digestedAt on every listed line. It follows the same placeholder and empty-list
   * rules as assignLines.
   */
  public override suspend fun markDigested(ids: List<Long>, at: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE transcript_lines SET digestedAt = ? WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This records the first transcript line hinting that an item is done.
   */
  protected override suspend fun writeDoneHint(
    id: Long,
    line: Long,
    at: Long,
  ) {
    // The hint is written only once, because doneHintLineId must still be NULL. It applies only to
    // unmerged, undeleted items in Pending or Accepted status, in one of the two listed
    // categories, whose event is absent or not deleted. If any condition fails, nothing is
    // written.
    val _sql: String =
        "UPDATE memory_items SET doneHintLineId = ?, doneHintAt = ?\n" +
                "        WHERE id = ? AND deleted = 0 AND mergedInto IS NULL AND status IN ('Pending', 'Accepted')\n" +
                "        AND category IN ('待办', '约定') AND doneHintLineId IS NULL\n" +
                "        AND (eventId IS NULL OR eventId IN (SELECT id FROM memory_events WHERE deleted = 0))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order is line, at, then id, matching the placeholder positions.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, line)
        _argIndex = 2
        _stmt.bindLong(_argIndex, at)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
