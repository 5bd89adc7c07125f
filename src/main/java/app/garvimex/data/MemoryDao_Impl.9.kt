package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Reads memory items, events and transcript lines for day and diary views. Every method prepares
 * one statement and closes it in a finally block, so a failed bind or read still releases it.
 */
class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  /**
   * Emits the items that touch the half-open window [start, end). An item counts if it was
   * created, due or done inside it. Deleted items, merged items and Ignored items are left out,
   * and so are items whose event is deleted. Items with no event are kept.
   */
  override fun dayItems(start: Long, end: Long): Flow<List<MemoryItemEntity>> {
    // A NULL dueAt or doneAt makes its range test NULL rather than true, so such an item can only
    // match through createdAt. Ordering by createdAt and then id keeps items with equal timestamps
    // in a stable order between emissions.
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status != 'Ignored' AND\n        ((i.createdAt >= ? AND i.createdAt < ?) OR\n         (i.dueAt >= ? AND i.dueAt < ?) OR (i.doneAt >= ? AND i.doneAt < ?))\n        ORDER BY i.createdAt, i.id"
    // Any write to memory_items or memory_events re-runs the query, because both tables are listed
    // here. A new table added to the join must be added to this list too, or the flow goes stale.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same pair is bound three times, once for each range in the SQL. Placeholders 1–2 are
        // the createdAt range, 3–4 the dueAt range and 5–6 the doneAt range. Reordering the OR
        // clauses needs the bind order changed to match.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        _argIndex = 3
        _stmt.bindLong(_argIndex, start)
        _argIndex = 4
        _stmt.bindLong(_argIndex, end)
        _argIndex = 5
        _stmt.bindLong(_argIndex, start)
        _argIndex = 6
        _stmt.bindLong(_argIndex, end)
        // Columns are looked up by name. Because the query selects only i.*, "id" and "deleted"
        // resolve to the item's columns, not the joined event's. A column renamed in the table
        // makes this throw before any row is read.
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
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt, "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
        // The result is an empty list when nothing matches, never null.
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
          // Booleans are stored as integers. Any non-zero value reads as true, so 2 gives true
          // just as 1 does.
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
          // The arguments are positional and must follow the constructor's parameter order. Two
          // adjacent Long? or String fields that are swapped would still compile.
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
   * Only the start times of non-deleted events are returned, with no ordering, so callers must not
   * rely on sequence. It watches memory_events alone.
   */
  public override fun activeEventTimes(start: Long, end: Long): Flow<List<Long>> {
    val _sql: String =
        "SELECT startAt FROM memory_events WHERE deleted = 0 AND startAt >= ? AND startAt < ?"
    return createFlow(__db, false, arrayOf("memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike dayItems, this does not exclude Ignored items and only tests createdAt. An item due or
   * done in the window but created outside it is not counted.
   */
  public override fun activeItemTimes(start: Long, end: Long): Flow<List<Long>> {
    val _sql: String =
        "SELECT i.createdAt FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.createdAt >= ? AND i.createdAt < ?"
    // Both joined tables are watched, so deleting an event re-emits and drops its items.
    return createFlow(__db, false, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The inner join on segments drops lines whose segment row is missing. Only lines in segments
   * with status 'Done' are returned. Lines without an event are kept, and lines of deleted events
   * are dropped. The window is [start, end) on startAt.
   */
  public override suspend fun diaryLines(start: Long, end: Long): List<TranscriptLineEntity> {
    val _sql: String =
        "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId\n        LEFT JOIN memory_events e ON e.id = l.eventId\n        WHERE s.status = 'Done' AND l.startAt >= ? AND l.startAt < ?\n        AND (e.id IS NULL OR e.deleted = 0) ORDER BY l.startAt, l.id"
    // This is a one-shot read, not a flow, so later inserts are not seen until the caller queries
    // again.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfSpeakerTag: Int = getColumnIndexOrThrow(_stmt, "speakerTag")
        val _columnIndexOfSpeakerName: Int = getColumnIndexOrThrow(_stmt, "speakerName")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfDigestedAt: Int = getColumnIndexOrThrow(_stmt, "digestedAt")
        val _columnIndexOfSpeakerScore: Int = getColumnIndexOrThrow(_stmt, "speakerScore")
        val _columnIndexOfSpeakerPersonId: Int = getColumnIndexOrThrow(_stmt, "speakerPersonId")
        val _columnIndexOfSpeakerManual: Int = getColumnIndexOrThrow(_stmt, "speakerManual")
        val _columnIndexOfVoiceInputJson: Int = getColumnIndexOrThrow(_stmt, "voiceInputJson")
        val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt, "voiceInputPendingUntil")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        val _result: MutableList<TranscriptLineEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TranscriptLineEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSegmentId: Long
          _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpSpeakerTag: String?
          if (_stmt.isNull(_columnIndexOfSpeakerTag)) {
            _tmpSpeakerTag = null
          } else {
            _tmpSpeakerTag = _stmt.getText(_columnIndexOfSpeakerTag)
          }
          val _tmpSpeakerName: String?
          if (_stmt.isNull(_columnIndexOfSpeakerName)) {
            _tmpSpeakerName = null
          } else {
            _tmpSpeakerName = _stmt.getText(_columnIndexOfSpeakerName)
          }
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpDigestedAt: Long?
          if (_stmt.isNull(_columnIndexOfDigestedAt)) {
            _tmpDigestedAt = null
          } else {
            _tmpDigestedAt = _stmt.getLong(_columnIndexOfDigestedAt)
          }
          val _tmpSpeakerScore: Float?
          if (_stmt.isNull(_columnIndexOfSpeakerScore)) {
            _tmpSpeakerScore = null
          } else {
            // The stored double is narrowed to Float, so a score read back may differ slightly
            // from the stored value.
            _tmpSpeakerScore = _stmt.getDouble(_columnIndexOfSpeakerScore).toFloat()
          }
          val _tmpSpeakerPersonId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerPersonId)) {
            _tmpSpeakerPersonId = null
          } else {
            _tmpSpeakerPersonId = _stmt.getLong(_columnIndexOfSpeakerPersonId)
          }
          val _tmpSpeakerManual: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSpeakerManual).toInt()
          _tmpSpeakerManual = _tmp != 0
          val _tmpVoiceInputJson: String?
          if (_stmt.isNull(_columnIndexOfVoiceInputJson)) {
            _tmpVoiceInputJson = null
          } else {
            _tmpVoiceInputJson = _stmt.getText(_columnIndexOfVoiceInputJson)
          }
          val _tmpVoiceInputPendingUntil: Long?
          if (_stmt.isNull(_columnIndexOfVoiceInputPendingUntil)) {
            _tmpVoiceInputPendingUntil = null
          } else {
            _tmpVoiceInputPendingUntil = _stmt.getLong(_columnIndexOfVoiceInputPendingUntil)
          }
          val _tmpOriginalText: String?
          if (_stmt.isNull(_columnIndexOfOriginalText)) {
            _tmpOriginalText = null
          } else {
            _tmpOriginalText = _stmt.getText(_columnIndexOfOriginalText)
          }
          _item =
              TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest timestamp among visible events and, when includeLines is true, finished
   * transcript lines. Events are counted when their scene differs from the literal in the query,
   * or when they are starred.
   */
  public override suspend fun latestDiaryAt(includeLines: Boolean): Long? {
    // UNION ALL keeps duplicates, which is harmless because only MAX is taken.
    val _sql: String =
        "SELECT MAX(at) FROM (\n        SELECT startAt AS at FROM memory_events WHERE deleted = 0 AND (scene != '媒体' OR starred = 1)\n        UNION ALL SELECT l.startAt AS at FROM transcript_lines l JOIN segments s ON s.id = l.segmentId\n        LEFT JOIN memory_events e ON e.id = l.eventId WHERE ? AND s.status = 'Done' AND l.text != '' AND (e.id IS NULL OR e.deleted = 0)\n    )"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag is bound as 1 or 0 straight into "WHERE ?". 0 makes the whole transcript branch
        // yield no rows, so the result then comes from events alone.
        val _tmp: Int = if (includeLines) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _result: Long?
        if (_stmt.step()) {
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getLong(0)
          }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of pending items in the two listed categories for the event with this id.
   * Results are ordered by createdAt and then id. Merged items and deleted items are excluded.
   */
  protected override suspend fun pendingStarredItems(id: Long): List<Long> {
    val _sql: String =
        "SELECT i.id FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE e.id = ? AND (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL\n        AND i.category IN ('待办', '备忘') AND i.status = 'Pending' ORDER BY i.createdAt, i.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the event id compared against e.id.
        _stmt.bindLong(_argIndex, id)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest starred first, capped at 500 rows. Older starred events beyond that are not emitted.
   * Ties on starredAt fall back to the higher id first. In SQLite a NULL starredAt sorts last
   * under DESC.
   */
  public override fun starredEvents(): Flow<List<MemoryEventEntity>> {
    val _sql: String =
        "SELECT * FROM memory_events WHERE deleted = 0 AND starred = 1 ORDER BY starredAt DESC, id DESC LIMIT 500"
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
        val _columnIndexOfOriginalPointsJson: Int = getColumnIndexOrThrow(_stmt, "originalPointsJson")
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
            // The stored integer is narrowed to Int. A value outside Int range would wrap.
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

  /**
   * The constructor parameter shadows the property, so the explicit this is what stores it.
   */
  init {
    this.__db = __db
  }
}
