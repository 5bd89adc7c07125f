package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

// Generated implementation of the memory data access object. These queries read pending digests,
// LLM usage, rhythm spans and rhythm events, memory events and memory items, and look up the first line of an event.
class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns null when no row has this id; only the first row is read. getColumnIndexOrThrow throws
   * if the table lacks any expected column.
   */
  public override suspend fun pendingDigest(id: String): PendingDigest? {
    val _sql: String = "SELECT * FROM digest_pending WHERE id = ?"
    // The arguments mark the work as read-only and not inside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLineIds: Int = getColumnIndexOrThrow(_stmt, "lineIds")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt,
            "completionTokens")
        val _columnIndexOfThingRevision: Int = getColumnIndexOrThrow(_stmt, "thingRevision")
        val _result: PendingDigest?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLineIds: String
          _tmpLineIds = _stmt.getText(_columnIndexOfLineIds)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          // thingRevision is the only nullable column here, so it alone gets an isNull check. The
          // other columns are read directly.
          val _tmpThingRevision: Long?
          if (_stmt.isNull(_columnIndexOfThingRevision)) {
            _tmpThingRevision = null
          } else {
            _tmpThingRevision = _stmt.getLong(_columnIndexOfThingRevision)
          }
          _result = PendingDigest(_tmpId,_tmpLineIds,_tmpContent,_tmpDay,_tmpPromptTokens,_tmpCompletionTokens,_tmpThingRevision)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // The statement is closed even when binding or reading throws, so no prepared statement
        // outlives the call.
        _stmt.close()
      }
    }
  }

  public override fun observeUsage(): Flow<List<LlmUsageEntity>> {
    // Sums every purpose into one row per day. Each group has at least one row, so SUM never
    // yields NULL here. Columns are read by position 0..3, so the SELECT order and the indexes
    // below must change together.
    val _sql: String =
        "SELECT day, SUM(promptTokens) AS promptTokens, SUM(completionTokens) AS completionTokens, SUM(calls) AS calls FROM llm_usage_v2 GROUP BY day ORDER BY day"
    return createFlow(__db, false, arrayOf("llm_usage_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDay: Int = 0
        val _columnIndexOfPromptTokens: Int = 1
        val _columnIndexOfCompletionTokens: Int = 2
        val _columnIndexOfCalls: Int = 3
        val _result: MutableList<LlmUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LlmUsageEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpCalls: Int
          // Long.toInt keeps only the low 32 bits of the summed call count.
          _tmpCalls = _stmt.getLong(_columnIndexOfCalls).toInt()
          _item = LlmUsageEntity(_tmpDay,_tmpPromptTokens,_tmpCompletionTokens,_tmpCalls)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun usageByPurpose(
    from: String,
    to: String,
  ): Flow<List<LlmUsageV2Entity>> {
    // Both bounds are inclusive and day is compared as text, so the bounds must be in the same
    // string format as the stored day. Rows are ordered by day and then purpose, so one day's
    // purposes stay together.
    val _sql: String = "SELECT * FROM llm_usage_v2 WHERE day >= ? AND day <= ? ORDER BY day, purpose"
    // The flow re-runs the query whenever llm_usage_v2 changes.
    return createFlow(__db, false, arrayOf("llm_usage_v2")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, from)
        _argIndex = 2
        _stmt.bindText(_argIndex, to)
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt,
            "completionTokens")
        val _columnIndexOfCalls: Int = getColumnIndexOrThrow(_stmt, "calls")
        val _result: MutableList<LlmUsageV2Entity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LlmUsageV2Entity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpCalls: Int
          _tmpCalls = _stmt.getLong(_columnIndexOfCalls).toInt()
          _item = LlmUsageV2Entity(_tmpDay,_tmpPurpose,_tmpPromptTokens,_tmpCompletionTokens,_tmpCalls)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun rhythmSpans(start: Long, end: Long): List<RhythmSpan> {
    // The LEFT JOIN keeps lines with no matching event (e.id IS NULL) and lines whose event is not
    // deleted. It drops only lines whose event exists and is marked deleted. Ordering by id after
    // startAt gives lines with equal start times a fixed order.
    val _sql: String =
        "SELECT l.startAt, l.endAt FROM transcript_lines l\n        LEFT JOIN memory_events e ON e.id = l.eventId\n        WHERE l.startAt >= ? AND l.startAt < ? AND (e.id IS NULL OR e.deleted = 0)\n        ORDER BY l.startAt, l.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        // Fixed indexes match the SELECT column order (startAt, endAt). Reordering the SELECT list
        // without updating these would silently swap the fields.
        val _columnIndexOfStartAt: Int = 0
        val _columnIndexOfEndAt: Int = 1
        val _result: MutableList<RhythmSpan> = mutableListOf()
        while (_stmt.step()) {
          val _item: RhythmSpan
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          _item = RhythmSpan(_tmpStartAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun rhythmMedia(start: Long, end: Long): List<RhythmSpan> {
    // Overlap test rather than a start test: with start = 100 and end = 200, a row from 50 to 150
    // is returned, and a row ending exactly at 100 is not. The first parameter is compared with
    // endAt and the second with startAt, so the bind order below must stay start, then end.
    val _sql: String =
        "SELECT startAt, endAt FROM memory_events WHERE deleted = 0 AND scene = '媒体' AND endAt > ? AND startAt < ? ORDER BY startAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfStartAt: Int = 0
        val _columnIndexOfEndAt: Int = 1
        val _result: MutableList<RhythmSpan> = mutableListOf()
        while (_stmt.step()) {
          val _item: RhythmSpan
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          _item = RhythmSpan(_tmpStartAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun rhythmEvents(start: Long, end: Long): List<RhythmEvent> {
    // This excludes exactly the scene literal that rhythmMedia selects, so each non-deleted event
    // falls into one of the two rhythm queries. Here the window is half-open on startAt only,
    // [start, end), so an event that began before start is left out even if it is still running.
    val _sql: String =
        "SELECT startAt, scene, peopleJson FROM memory_events WHERE deleted = 0 AND scene != '媒体' AND startAt >= ? AND startAt < ? ORDER BY startAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfStartAt: Int = 0
        val _columnIndexOfScene: Int = 1
        val _columnIndexOfPeopleJson: Int = 2
        val _result: MutableList<RhythmEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: RhythmEvent
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpScene: String
          _tmpScene = _stmt.getText(_columnIndexOfScene)
          val _tmpPeopleJson: String
          _tmpPeopleJson = _stmt.getText(_columnIndexOfPeopleJson)
          _item = RhythmEvent(_tmpStartAt,_tmpScene,_tmpPeopleJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun events(start: Long, end: Long): Flow<List<MemoryEventEntity>> {
    // Newest first. Deleted rows are filtered out, so deleted is always false in the emitted
    // entities. The range is half-open: startAt == end is excluded.
    val _sql: String =
        "SELECT * FROM memory_events WHERE deleted = 0 AND startAt >= ? AND startAt < ? ORDER BY startAt DESC"
    return createFlow(__db, true, arrayOf("memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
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
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpScene: String
          _tmpScene = _stmt.getText(_columnIndexOfScene)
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
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          // Booleans are stored as integers: any nonzero value reads as true.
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
          // Arguments are positional and must follow the constructor's parameter order (scene
          // before title), not the order the columns were read above.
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

  public override fun itemsBetween(start: Long, end: Long): Flow<List<MemoryItemEntity>> {
    // Items are filtered by their event's startAt, not by any time of their own. Items with a null
    // eventId never match IN and are never returned, nor are deleted or merged-away items. There
    // is no ORDER BY, so callers must not rely on row order.
    val _sql: String =
        "SELECT * FROM memory_items WHERE deleted = 0 AND mergedInto IS NULL AND eventId IN (SELECT id FROM memory_events WHERE deleted = 0 AND startAt >= ? AND startAt < ?)"
    // memory_events is listed as well because the subquery reads it. Without it, deleting or
    // moving an event would not re-emit this flow. The true flag runs each query inside a
    // transaction.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // Lookups by name let SELECT * tolerate any column order in the table. A renamed or
        // missing column throws here before any row is read.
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
          // eventId is nullable in the entity, but rows reaching this point always have a non-null
          // eventId because the IN filter requires one.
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
          // dismissedDoneLinesJson, reminderVersion and origin are read without null checks. They
          // map to non-null fields and must be non-null in every row.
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

  public override suspend fun firstEventLineId(eventId: Long): Long? {
    // Picks the earliest line of the event, with id breaking ties between lines that start at the
    // same time. Returns null when the event has no lines.
    val _sql: String =
        "SELECT id FROM transcript_lines WHERE eventId = ? ORDER BY startAt, id LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eventId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
