package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Read-only queries over memory_items. Each method borrows a connection from __db for the length
 * of one call and keeps no other state.
 */
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Looks up one row by id with no deleted or mergedInto filter, so soft-deleted and merged items
   * are returned as well. Returns null when no row has that id.
   */
  public override suspend fun itemIncludingDeleted(id: Long): MemoryItemEntity? {
    val _sql: String = "SELECT * FROM memory_items WHERE id = ?"
    // The second argument asks for a read-only connection and the third says no transaction is
    // opened. Every query here is a single SELECT, so nothing is written.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions in SQLite start at 1. This fills the single ? in the query.
        _stmt.bindLong(_argIndex, id)
        // Each index is resolved by name once, before stepping, and reused for every row. If
        // SELECT * no longer yields one of these columns, the call throws here before any row is
        // mapped.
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
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt,
            "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        val _result: MemoryItemEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          // category, content, status, dismissedDoneLinesJson and origin are read without an
          // isNull check, as are createdAt and reminderVersion, because their entity fields are
          // non-null. The nullable columns are all checked first.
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
          val _tmp: Int
          // Flags are stored as integers. Any nonzero value reads as true and only 0 reads as
          // false.
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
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
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStrongReminder).toInt()
          _tmpStrongReminder = _tmp_2 != 0
          // Arguments are positional and must follow MemoryItemEntity's constructor order. Many
          // neighbours share a type, such as the run of Long? timestamps, so a reordered entity
          // would still compile and silently swap fields.
          _result =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun unfinishedForDigest(): List<MemoryItemEntity> {
    // The LEFT JOIN keeps items whose eventId is null or points at no event row, because e.id is
    // then NULL. Any other item passes only if its event has deleted = 0, so soft-deleting an
    // event hides its items here without touching the item rows. Also excluded are merged items
    // (mergedInto set), soft-deleted items, categories other than the two literals, and statuses
    // other than Pending or Accepted. Rows come newest createdAt first, with id descending as the
    // tie-break so equal timestamps keep a stable order. At most 50 rows are returned.
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL\n        AND i.category IN ('待办', '约定') AND i.status IN ('Pending', 'Accepted')\n        ORDER BY i.createdAt DESC, i.id DESC LIMIT 50"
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
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt,
            "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        // When no row matches, the result is an empty list, never null.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        // Rows are appended in the order the query returns them, so the list keeps the ORDER BY
        // ordering and never exceeds the LIMIT.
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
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
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStrongReminder).toInt()
          _tmpStrongReminder = _tmp_2 != 0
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

  public override suspend fun ignoredForDigest(since: Long): List<MemoryItemEntity> {
    // Uses the same event rule as unfinishedForDigest, but keeps only status Ignored. There is no
    // category limit and no mergedInto filter, so merged items can appear here. since is an
    // inclusive lower bound: with since = 1000, a row changed at 1000 is kept and one changed at
    // 999 is not. A row with NULL statusChangedAt never matches, because NULL >= ? is not true.
    // Rows come most recently changed first, id descending on ties, at most 30 rows.
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.status = 'Ignored' AND i.statusChangedAt >= ?\n        ORDER BY i.statusChangedAt DESC, i.id DESC LIMIT 30"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since fills the single ? that bounds statusChangedAt from below. Callers choose the
        // window by passing the earliest change time to include.
        _stmt.bindLong(_argIndex, since)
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
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt,
            "dismissedDoneLinesJson")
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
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
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStrongReminder).toInt()
          _tmpStrongReminder = _tmp_2 != 0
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

}
