package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Rows of SELECT * are mapped by column name, so the column order in the table does not matter. A
 * column that is renamed or dropped fails at getColumnIndexOrThrow instead of being misread.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class MemoryDao_Impl(
  private val __db: RoomDatabase,
) : MemoryDao() {
  public override fun starredItems(): Flow<List<MemoryItemEntity>> {
    // The 500 cap applies to starred events, not to items, so one event contributes all its live,
    // unmerged items however many there are. Events are ranked by starredAt, with id breaking ties
    // so the cutoff is stable. An item with a null eventId never matches IN and is never returned.
    // The outer select has no ORDER BY, so callers must sort.
    val _sql: String = """
        |SELECT * FROM memory_items WHERE deleted = 0 AND mergedInto IS NULL AND eventId IN
        |        (SELECT id FROM memory_events WHERE deleted = 0 AND starred = 1 ORDER BY starredAt DESC, id DESC LIMIT 500)
    """.trimMargin()
    // true runs the read inside a transaction, so the subquery and the outer select see one
    // snapshot. The flow re-runs the query whenever memory_items or memory_events change.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved once per run, not once per row. A column missing from the
        // result throws here, before any row is read.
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
        // When no row matches, the flow emits an empty list, not null.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // Nullable columns are checked with isNull first, so a NULL becomes null rather than
          // being read as a number.
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          // This is read without a null check, which relies on category being non-null in the
          // schema. The same holds for content, status, dismissedDoneLinesJson and origin.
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
          // Booleans are stored as integers, and any non-zero value reads as true.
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
          // Arguments are positional and must follow the MemoryItemEntity constructor order.
          // Swapping two same-typed neighbours, such as doneAt and statusChangedAt, would compile
          // but put the data in the wrong fields.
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
   * Emits up to 500 important, undeleted events, newest startAt first. id DESC gives events with
   * equal start times a fixed order, so the same 500 are kept on every run.
   */
  public override fun importantEvents(): Flow<List<MemoryEventEntity>> {
    val _sql: String = """
        |SELECT * FROM memory_events WHERE deleted = 0 AND important = 1 ORDER BY startAt DESC, id DESC LIMIT 500
    """.trimMargin()
    // Only memory_events is observed because it is the only table this query reads.
    return createFlow(__db, true, arrayOf("memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfScene: Int = getColumnIndexOrThrow(_stmt, "scene")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfPointsJson: Int = getColumnIndexOrThrow(_stmt, "pointsJson")
        val _columnIndexOfPeopleJson: Int = getColumnIndexOrThrow(_stmt, "peopleJson")
        val _columnIndexOfPlace: Int = getColumnIndexOrThrow(_stmt, "place")
        val _columnIndexOfEmotion: Int = getColumnIndexOrThrow(_stmt, "emotion")
        val _columnIndexOfIntensity: Int = getColumnIndexOrThrow(_stmt, "intensity")
        val _columnIndexOfImportant: Int = getColumnIndexOrThrow(_stmt, "important")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfStarred: Int = getColumnIndexOrThrow(_stmt, "starred")
        val _columnIndexOfStarredAt: Int = getColumnIndexOrThrow(_stmt, "starredAt")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfOriginalTitle: Int = getColumnIndexOrThrow(_stmt, "originalTitle")
        val _columnIndexOfOriginalSummary: Int = getColumnIndexOrThrow(_stmt, "originalSummary")
        val _columnIndexOfOriginalPointsJson: Int = getColumnIndexOrThrow(_stmt,
            "originalPointsJson")
        val _columnIndexOfSourceKind: Int = getColumnIndexOrThrow(_stmt, "sourceKind")
        val _columnIndexOfSourcePath: Int = getColumnIndexOrThrow(_stmt, "sourcePath")
        val _result: MutableList<MemoryEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpScene: String
          _tmpScene = _stmt.getText(_columnIndexOfScene)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpPointsJson: String
          _tmpPointsJson = _stmt.getText(_columnIndexOfPointsJson)
          val _tmpPeopleJson: String
          _tmpPeopleJson = _stmt.getText(_columnIndexOfPeopleJson)
          val _tmpPlace: String?
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace)
          }
          val _tmpEmotion: String?
          if (_stmt.isNull(_columnIndexOfEmotion)) {
            _tmpEmotion = null
          } else {
            _tmpEmotion = _stmt.getText(_columnIndexOfEmotion)
          }
          val _tmpIntensity: Int?
          if (_stmt.isNull(_columnIndexOfIntensity)) {
            _tmpIntensity = null
          } else {
            // intensity is read as a Long and narrowed to Int, so a stored value outside Int range
            // would wrap.
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          val _tmpImportant: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfImportant).toInt()
          _tmpImportant = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpStarred: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfStarred).toInt()
          _tmpStarred = _tmp_2 != 0
          val _tmpStarredAt: Long?
          if (_stmt.isNull(_columnIndexOfStarredAt)) {
            _tmpStarredAt = null
          } else {
            _tmpStarredAt = _stmt.getLong(_columnIndexOfStarredAt)
          }
          val _tmpEditedAt: Long?
          if (_stmt.isNull(_columnIndexOfEditedAt)) {
            _tmpEditedAt = null
          } else {
            _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          }
          val _tmpOriginalTitle: String?
          if (_stmt.isNull(_columnIndexOfOriginalTitle)) {
            _tmpOriginalTitle = null
          } else {
            _tmpOriginalTitle = _stmt.getText(_columnIndexOfOriginalTitle)
          }
          val _tmpOriginalSummary: String?
          if (_stmt.isNull(_columnIndexOfOriginalSummary)) {
            _tmpOriginalSummary = null
          } else {
            _tmpOriginalSummary = _stmt.getText(_columnIndexOfOriginalSummary)
          }
          val _tmpOriginalPointsJson: String?
          if (_stmt.isNull(_columnIndexOfOriginalPointsJson)) {
            _tmpOriginalPointsJson = null
          } else {
            _tmpOriginalPointsJson = _stmt.getText(_columnIndexOfOriginalPointsJson)
          }
          val _tmpSourceKind: String?
          if (_stmt.isNull(_columnIndexOfSourceKind)) {
            _tmpSourceKind = null
          } else {
            _tmpSourceKind = _stmt.getText(_columnIndexOfSourceKind)
          }
          val _tmpSourcePath: String?
          if (_stmt.isNull(_columnIndexOfSourcePath)) {
            _tmpSourcePath = null
          } else {
            _tmpSourcePath = _stmt.getText(_columnIndexOfSourcePath)
          }
          // Arguments are positional and must follow the MemoryEventEntity constructor order.
          // Several neighbours share a type, such as the title, summary and points strings, so a
          // swap would compile.
          _item =
              MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun importantItems(): Flow<List<MemoryItemEntity>> {
    // Returns items only from the 500 newest important, undeleted events, newest by startAt with
    // id breaking ties. Items already merged into another item are left out. The outer select has
    // no ORDER BY, so row order is not defined and callers must sort.
    val _sql: String = """
        |SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId
        |        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND e.important = 1 AND i.mergedInto IS NULL
        |        AND e.id IN (SELECT id FROM memory_events WHERE deleted = 0 AND important = 1 ORDER BY startAt DESC, id DESC LIMIT 500)
    """.trimMargin()
    // Both tables are observed because this query reads event flags as well as items. A change to
    // an event's important or deleted flag re-emits the list.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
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

  public override fun repeatCounts(): Flow<List<ItemRepeatCount>> {
    // repeats counts the surviving item itself plus every live item merged into it. Two undeleted
    // items with mergedInto = 7 give the row (7, 3). A merged item whose eventId has no event row
    // still counts, but one whose event is deleted does not. The target item must be undeleted,
    // and its event must exist and be undeleted, because the EXISTS uses an inner join. An item
    // nothing was merged into produces no row at all.
    val _sql: String = """
        |SELECT i.mergedInto AS id, COUNT(*) + 1 AS repeats FROM memory_items i
        |        LEFT JOIN memory_events e ON e.id = i.eventId WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NOT NULL AND EXISTS (SELECT 1 FROM memory_items p JOIN memory_events pe ON pe.id = p.eventId WHERE p.id = i.mergedInto AND p.deleted = 0 AND pe.deleted = 0) GROUP BY i.mergedInto
    """.trimMargin()
    // Unlike the other queries here, this one does not run inside a transaction. The flow still
    // re-queries whenever either table is written.
    return createFlow(__db, false, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are fixed instead of looked up by name. The select list yields id first and
        // repeats second, so reordering those two SELECT columns would silently swap the values.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfRepeats: Int = 1
        val _result: MutableList<ItemRepeatCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: ItemRepeatCount
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRepeats: Int
          // COUNT(*) comes back as a Long and is narrowed to Int; a count beyond Int range would
          // wrap.
          _tmpRepeats = _stmt.getLong(_columnIndexOfRepeats).toInt()
          _item = ItemRepeatCount(_tmpId,_tmpRepeats)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
