package app.garvimex.data

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Unchecked casts are suppressed for the whole class.
 */
@Suppress("UNCHECKED_CAST")
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao() {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Lines are returned only when they are undigested, their segment is 'Done', no voice input is
   * pending, and, for imported segments, the import record has both ingestComplete and
   * speakersReady set to 1. Segments without an importRecordId skip the import check.
   */
  public override suspend fun undigestedLines(): List<TranscriptLineEntity> {
    // Only l.* is selected, so names like "id" resolve to the line's columns rather than clashing
    // with segment columns from the join. Sorting by startAt and then id gives a fixed order when
    // start times tie.
    val _sql: String =
        "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId\n           WHERE l.digestedAt IS NULL AND s.status = 'Done' AND l.voiceInputPendingUntil IS NULL AND (s.importRecordId IS NULL OR EXISTS (SELECT 1 FROM import_records r WHERE r.id = s.importRecordId AND r.ingestComplete = 1 AND r.speakersReady = 1)) ORDER BY l.startAt, l.id"
    // The query runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name, and the lookup throws if a column is missing. Reads
        // therefore do not depend on column order in the table.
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
            // SQLite returns REAL values as double. Narrowing to Float can lose precision beyond
            // what the entity field holds.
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
          // Booleans are stored as integers, and any nonzero value reads as true.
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
        // The statement is closed even if a column lookup or row mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun voiceprintPending(ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // With an empty ids list the clause becomes "IN ()", which SQLite accepts and treats as
    // matching nothing, so the result is 0. Duplicate ids match a segment once, so they do not
    // inflate the count. Every id is bound as its own parameter, so list length is bounded by
    // SQLite's parameter limit.
    _stringBuilder.append("SELECT COUNT(*) FROM segments WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // A segment counts as pending while voiceprintProcessedAt is NULL and speaker work applies to
    // it. That holds when separateSpeakers is NULL or 1, or when importChannel is set and
    // speakerCount is NULL or nonzero. Example: separateSpeakers = 0, importChannel = NULL is
    // never counted.
    _stringBuilder.append(") AND (separateSpeakers IS NULL OR separateSpeakers = 1 OR (importChannel IS NOT NULL AND (speakerCount IS NULL OR speakerCount != 0))) AND voiceprintProcessedAt IS NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indices are 1-based and follow the order of ids, matching the placeholders appended
        // above.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ids with no row are simply absent from the result, and duplicate ids return the row once. The
   * result is ordered by startAt and then id, not by the order of ids.
   */
  public override suspend fun refreshLines(ids: List<Long>): List<TranscriptLineEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM transcript_lines WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY startAt, id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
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
          val _item_1: TranscriptLineEntity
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
          _item_1 =
              TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unfinishedSegments(start: Long, end: Long): Int {
    // This is an overlap test against the window, not containment. With start = 100 and end = 200,
    // a segment spanning 50..100 is excluded because endAt is not > 100, while one spanning
    // 199..300 is included. Failed segments still count as unfinished until attempts reaches 5.
    val _sql: String =
        "SELECT COUNT(*) FROM segments WHERE endAt > ? AND startAt < ?\n           AND (status IN ('Pending', 'Running') OR (status = 'Failed' AND attempts < 5))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        // The first placeholder (endAt > ?) takes start and the second (startAt < ?) takes end.
        // Swapping them changes which segments overlap.
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeUndigestedCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE l.digestedAt IS NULL AND s.status = 'Done'"
    // The flow re-runs the query whenever transcript_lines or segments is written, since both
    // tables feed the count. This count does not apply the voice-input or import-readiness filters
    // of undigestedLines, so it can be larger than that list.
    return createFlow(__db, false, arrayOf("transcript_lines", "segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun protectedItems(): List<MemoryItemEntity> {
    // Protected items are those marked deleted, those edited by hand, and those whose mergedInto
    // points at a deleted item. Only one merge step is followed: an item merged into a merged item
    // is not included unless it matches on its own.
    val _sql: String =
        "SELECT * FROM memory_items WHERE deleted = 1 OR editedAt IS NOT NULL OR mergedInto IN (SELECT id FROM memory_items WHERE deleted = 1)"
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
          // noMerge, deleted and strongReminder are integer columns, and any nonzero value maps to
          // true.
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
          // dismissedDoneLinesJson, reminderVersion and origin are read without a null check,
          // matching their non-null entity fields.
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
