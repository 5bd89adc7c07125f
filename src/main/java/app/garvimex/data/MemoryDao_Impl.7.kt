package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room access to transcript lines and memory items through the given database. Every query here
 * reads columns by name, so a schema change must keep these column names.
 */
class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun segmentLinesOf(lineId: Long): List<TranscriptLineEntity> {
    // A lineId with no row makes the subquery NULL, and "segmentId = NULL" matches nothing, so the
    // result is an empty list rather than an error. Ordering by id after startAt keeps lines that
    // share a start time in a stable order.
    val _sql: String = "SELECT * FROM transcript_lines WHERE segmentId = (SELECT segmentId FROM transcript_lines WHERE id = ?) ORDER BY startAt, id"
    // The two flags mark this as a read-only call that does not open a transaction of its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter positions start at 1, not 0.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lineId)
        // Indices are looked up once before the loop. A missing column throws here, before any row
        // is read, because SELECT * depends on the table's current shape.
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
        val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt,
            "voiceInputPendingUntil")
        val _columnIndexOfOriginalText: Int = getColumnIndexOrThrow(_stmt, "originalText")
        // No match yields an empty list, never null.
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
          // Read without a null check, so this column is assumed to be NOT NULL. A NULL here would
          // not become a Kotlin null.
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
            // The score is stored as a REAL and narrowed to Float, so digits beyond Float
            // precision are dropped.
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
          // The flag is stored as an integer, and any nonzero value reads as true.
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
          // The arguments are positional and must follow the entity constructor's parameter order.
          // Reordering the entity's fields without updating this call would silently swap values
          // of the same type.
          _item =
              TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in every case, including when a column lookup or row read
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun eventLines(eventId: Long): Flow<List<TranscriptLineEntity>> {
    // A bound eventId never matches rows whose eventId is NULL, so lines without an event never
    // appear here.
    val _sql: String = "SELECT * FROM transcript_lines WHERE eventId = ? ORDER BY startAt, id"
    // The flow reruns the query and emits a new list whenever transcript_lines is invalidated, and
    // only then. Changes to other tables do not trigger it.
    return createFlow(__db, true, arrayOf("transcript_lines"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eventId)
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
        val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt,
            "voiceInputPendingUntil")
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
        // This returns from the lambda, not from eventLines, which has already returned the flow.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    })
  }

  public override fun pendingItems(): Flow<List<MemoryItemEntity>> {
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n           WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Pending' AND i.category IN ('待办', '约定', '备忘')\n           ORDER BY i.createdAt DESC"
    // Both tables are watched because the result depends on memory_events.deleted. Marking an
    // event deleted must remove its items from the emitted list.
    return createFlow(__db, true, arrayOf("memory_items", "memory_events"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query selects only i.*, so "id" here is the item's id. The joined event's id is not
        // among the result columns.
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
        // The WHERE clause requires deleted = 0, so every item built by this query has deleted =
        // false.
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
          // The flags noMerge, deleted and strongReminder are stored as integers, and any nonzero
          // value reads as true.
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
          // Read without a null check, so the column must hold text on every row. This differs
          // from the nullable text columns around it.
          _tmpDismissedDoneLinesJson = _stmt.getText(_columnIndexOfDismissedDoneLinesJson)
          val _tmpReminderVersion: Long
          // reminderVersion is read as a non-null Long. A NULL stored here would not become a
          // Kotlin null.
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
          // The arguments are positional and must follow MemoryItemEntity's constructor order.
          // Many adjacent fields are Long? or String?, so a misordering still compiles.
          _item =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    })
  }
}
