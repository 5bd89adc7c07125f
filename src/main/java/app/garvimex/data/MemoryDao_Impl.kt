package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garvimex.usage.UsagePurpose
import javax.`annotation`.processing.Generated
import kotlin.Pair
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Room DAO implementation: holds the database handle and the insert adapters, and runs
// the overridden data-access methods of MemoryDao inside database transactions.
@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated("androidx.room.RoomProcessor")
public class MemoryDao_Impl(
  private val __db: RoomDatabase,
) : MemoryDao() {
  private val __insertAdapterOfMemoryEventEntity: EntityInsertAdapter<MemoryEventEntity> = MemoryEventInsertAdapter()

  private val __insertAdapterOfMemoryItemEntity: EntityInsertAdapter<MemoryItemEntity> = MemoryItemInsertAdapter()

  private val __insertAdapterOfLlmUsageV2Entity: EntityInsertAdapter<LlmUsageV2Entity> = LlmUsageV2InsertAdapter()

  private val __insertAdapterOfPendingDigest: EntityInsertAdapter<PendingDigest> = PendingDigestInsertAdapter()

  /**
   * The flags ask for a writable connection wrapped in a transaction. The returned Long is the id
   * of the inserted row, including a generated one.
   */
  public override suspend fun insertEvent(row: MemoryEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryEventEntity.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * The whole list is inserted in one transaction, so a single rejected row aborts the batch. An
   * empty list writes nothing.
   */
  public override suspend fun insertItems(rows: List<MemoryItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryItemEntity.insert(_connection, rows)
  }

  protected override suspend fun insertManualItem(row: MemoryItemEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryItemEntity.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun insertUsage(row: LlmUsageV2Entity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLlmUsageV2Entity.insert(_connection, row)
  }

  public override suspend fun insertPendingDigest(row: PendingDigest): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingDigest.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun editEvent(
    id: Long,
    title: String,
    summary: String,
    points: String,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The base implementation runs several statements. Wrapping the call here makes them commit or
    // roll back as one unit.
    super@MemoryDao_Impl.editEvent(id, title, summary, points, at)
  }

  public override suspend fun restoreEvent(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.restoreEvent(id)
  }

  public override suspend fun saveScanned(event: MemoryEventEntity?, items: List<MemoryItemEntity>): Int = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.saveScanned(event, items)
  }

  public override suspend fun addManualItems(rows: List<MemoryItemEntity>): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.addManualItems(rows)
  }

  public override suspend fun saveDigest(
    events: List<Pair<MemoryEventEntity, List<Long>>>,
    items: (List<Long>) -> List<MemoryItemEntity>,
    allLineIds: List<Long>,
    at: Long,
    doneHints: List<Pair<Long, Long>>,
    hintCandidates: Set<Long>,
  ): Unit = performInTransactionSuspending(__db) {
    // Every step of the base saveDigest, including each call to items, runs inside this single
    // transaction.
    super@MemoryDao_Impl.saveDigest(events, items, allLineIds, at, doneHints, hintCandidates)
  }

  public override suspend fun dismissDoneHint(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.dismissDoneHint(id)
  }

  public override suspend fun setItemsStatus(
    ids: List<Long>,
    status: String,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.setItemsStatus(ids, status, at)
  }

  public override suspend fun rememberDigest(row: PendingDigest): Boolean = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.rememberDigest(row)
  }

  public override suspend fun addUsage(
    day: String,
    prompt: Long,
    completion: Long,
    purpose: UsagePurpose,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.addUsage(day, prompt, completion, purpose)
  }

  public override suspend fun rhythmSnapshot(start: Long, end: Long): RhythmSnapshot =
      performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.rhythmSnapshot(start, end)
  }

  public override suspend fun reorder(ids: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.reorder(ids)
  }

  public override suspend fun setStarred(
    id: Long,
    starred: Boolean,
    at: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.setStarred(id, starred, at)
  }

  public override suspend fun repairMergedItems(): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.repairMergedItems()
  }

  public override suspend fun deleteEvent(id: Long): Unit = performInTransactionSuspending(__db) {
    super@MemoryDao_Impl.deleteEvent(id)
  }

  public override suspend fun event(id: Long): MemoryEventEntity? {
    val _sql: String = "SELECT * FROM memory_events WHERE id = ? AND deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        val _result: MemoryEventEntity?
        if (_stmt.step()) {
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
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          val _tmpImportant: Boolean
          _tmpImportant = _stmt.getLong(_columnIndexOfImportant).toInt() != 0
          val _tmpDeleted: Boolean
          _tmpDeleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpStarred: Boolean
          _tmpStarred = _stmt.getLong(_columnIndexOfStarred).toInt() != 0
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
          _result = MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Unchecked casts are suppressed for the whole class.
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

  // Read-only queries over memory_items. Each method borrows a connection from __db for the length
  // of one call and keeps no other state.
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

  // Room-generated query implementations that read transcript lines, memory items and pending
  // digests from the database and map each row to its entity.
  public override fun doneHintLines(): Flow<List<TranscriptLineEntity>> {
    // The LEFT JOIN keeps lines with no eventId, or whose event row no longer exists, because e.id
    // is then NULL. It drops only lines whose event is soft-deleted. The IN subquery returns each
    // line once, even when several non-deleted items name it as doneHintLineId. Items with a NULL
    // doneHintLineId never match. There is no ORDER BY, so row order is not defined.
    val _sql: String =
        "SELECT l.* FROM transcript_lines l LEFT JOIN memory_events e ON e.id = l.eventId WHERE (e.id IS NULL OR e.deleted = 0) AND l.id IN (SELECT doneHintLineId FROM memory_items WHERE deleted = 0)"
    // The flow re-runs the query whenever any listed table changes. All three tables are read by
    // the SQL, so dropping one would leave the list stale after writes to it. The true flag runs
    // each read inside a transaction.
    return createFlow(__db, true, arrayOf("transcript_lines", "memory_events", "memory_items"))
        {
      _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Indexes are resolved by name once, before the loop. A missing column throws here
          // rather than producing a misread row. Because the query selects l.* only, "id" refers
          // to the line, not the joined event.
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
          // step returns false after the last row, so no matches yield an empty list, never null.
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
            // text is read without a null check, so this column is expected to be NOT NULL.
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
              // The REAL column comes back as a Double and is narrowed to Float. This can drop
              // precision, for example 0.123456789 becomes about 0.12345679.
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
            // Booleans are stored as integers, and any nonzero value reads as true, so 2 maps to
            // true as well as 1.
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
   * Lists accepted items in the three categories named in the query. An item is skipped if it is
   * soft-deleted, merged into another item, or belongs to a soft-deleted event. Items without an
   * event, or whose event row is gone, are kept.
   */
  public override fun ongoing(): Flow<List<MemoryItemEntity>> {
    // trimMargin strips everything up to and including each leading '|', so the SQL text itself
    // contains no pipe characters.
    val _sql: String = """
        |SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId
        |        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Accepted'
        |        AND i.category IN ('待办', '约定', '备忘') ORDER BY i.sortOrder IS NULL, i.sortOrder, i.createdAt DESC, i.id DESC
        """.trimMargin()
    // Both tables in the join must stay listed, so that deleting an event re-emits the list
    // without its items.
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
        // An empty match gives an empty list. The flow still emits it, so observers see the list
        // cleared.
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
          // category, content, status, dismissedDoneLinesJson and origin are read without null
          // checks. Those columns must hold a value in every row.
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
          // noMerge, deleted and strongReminder are stored as integers, and any nonzero value
          // means true.
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Always false for rows this query returns, because the WHERE clause requires i.deleted
          // = 0.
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
          // This call is positional and matches the MemoryItemEntity parameter order. Reordering
          // the entity's fields without changing this call would put values in the wrong
          // properties.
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
   * The lower bound is inclusive, so an item with doneAt equal to from is returned. Rows with NULL
   * doneAt never pass the comparison. Results are newest done first, with id as the tiebreak for
   * equal times.
   */
  public override fun doneItems(from: Long): Flow<List<MemoryItemEntity>> {
    val _sql: String = """
        |SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId
        |        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Done'
        |        AND i.category IN ('待办', '约定', '备忘') AND i.doneAt >= ? ORDER BY i.doneAt DESC, i.id DESC
        """.trimMargin()
    return createFlow(__db, true, arrayOf("memory_items", "memory_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1, and the single placeholder must be bound before the first step.
        var _argIndex: Int = 1
        // from is compared directly with doneAt, so both must use the same time unit.
        _stmt.bindLong(_argIndex, from)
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
          // Always false here, because the query filters on i.deleted = 0.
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
          // This uses the same positional order as the MemoryItemEntity constructor. Keep it in
          // step with the mapping in ongoing.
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
   * This is a one-shot read rather than a Flow, so later changes to digest_pending are not pushed
   * to the caller. The arguments mark it read-only and not wrapped in a transaction. There is no
   * ORDER BY, so callers cannot rely on row order.
   */
  public override suspend fun pendingDigests(): List<PendingDigest> {
    val _sql: String = "SELECT * FROM digest_pending"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLineIds: Int = getColumnIndexOrThrow(_stmt, "lineIds")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfThingRevision: Int = getColumnIndexOrThrow(_stmt, "thingRevision")
        val _result: MutableList<PendingDigest> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingDigest
          val _tmpId: String
          // The id column is read as text, not as a row id number.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLineIds: String
          // lineIds is returned as stored text. This query does not parse or split it.
          _tmpLineIds = _stmt.getText(_columnIndexOfLineIds)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          // thingRevision is the only nullable column in PendingDigest. NULL is kept as null
          // rather than being read as 0.
          val _tmpThingRevision: Long?
          if (_stmt.isNull(_columnIndexOfThingRevision)) {
            _tmpThingRevision = null
          } else {
            _tmpThingRevision = _stmt.getLong(_columnIndexOfThingRevision)
          }
          // Arguments are positional, so they must follow the PendingDigest constructor order.
          _item =
              PendingDigest(_tmpId,_tmpLineIds,_tmpContent,_tmpDay,_tmpPromptTokens,_tmpCompletionTokens,_tmpThingRevision)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Generated implementation of the memory data access object. These queries read pending digests,
  // LLM usage, rhythm spans and rhythm events, memory events and memory items, and look up the first line of an event.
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

  // Room access to transcript lines and memory items through the given database. Every query here
  // reads columns by name, so a schema change must keep these column names.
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

  public override fun itemsByCategory(categories: List<String>): Flow<List<MemoryItemEntity>> {
    val _sql: String = buildString {
      append("SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n")
      // The LEFT JOIN keeps items with no event, and items whose eventId points at a missing event
      // row, because e.id is NULL in both cases. Items whose event exists but is soft-deleted
      // (e.deleted != 0) are hidden along with their own deleted or merged rows.
      append("           WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.category IN (")
      val _inputSize: Int = categories.size
      // One "?" per category, comma-separated, so the bind loop below must bind exactly
      // categories.size values. An empty list yields "IN ()", which SQLite accepts and which
      // matches no rows, so the flow emits empty lists.
      appendPlaceholders(this, _inputSize)
      // id DESC breaks ties between items with the same createdAt, so the order is stable across
      // re-emissions. LIMIT 500 keeps only the 500 newest matching items.
      append(") ORDER BY i.createdAt DESC, i.id DESC LIMIT 500")
    }
    // Reads run inside a transaction, and the query re-runs whenever either table changes.
    // memory_events must stay in the list because the e.deleted filter depends on it:
    // soft-deleting an event has to drop its items from the result.
    return createFlow(__db, true, arrayOf(
      "memory_items",
      "memory_events"
    )) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind indices are 1-based. For categories ["a", "b"], "a" binds to 1 and "b" to 2.
        var _argIndex: Int = 1
        // Values bind in list order, matching the placeholder order. A duplicate category just
        // fills two placeholders, and IN ignores the repeat.
        for (_item: String in categories) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column positions are looked up by name once per query run, not per row. This throws if a
        // name is absent from the i.* result. Since only i.* is selected, no memory_events column
        // can shadow these names.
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
        // step() returns false after the last row. The loop adds one entity per row in ORDER BY
        // order, so no row leaves an empty list.
        while (_stmt.step()) {
          val _item_1: MemoryItemEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpCategory: String
          // Non-null columns are read without an isNull test. This relies on the schema never
          // storing NULL in them.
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
          // The WHERE clause requires mergedInto IS NULL, so every row here yields null.
          val _tmpMergedInto: Long?
          if (_stmt.isNull(_columnIndexOfMergedInto)) {
            _tmpMergedInto = null
          } else {
            _tmpMergedInto = _stmt.getLong(_columnIndexOfMergedInto)
          }
          val _tmpNoMerge: Boolean
          val _tmp: Int
          // Booleans are stored as integers. Any non-zero value after toInt() is true, e.g. 1 and
          // 2 both give true. Only the low 32 bits survive toInt(), so 4294967296 becomes 0 and
          // reads as false.
          _tmp = _stmt.getLong(_columnIndexOfNoMerge).toInt()
          _tmpNoMerge = _tmp != 0
          // The WHERE clause requires i.deleted = 0, so every row here yields false.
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
          // Arguments are positional and must follow the MemoryItemEntity constructor order
          // exactly. Swapping two same-typed columns, such as doneAt and statusChangedAt, would
          // still compile.
          _item_1 = MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item_1)
        }
        // The list is never null, and it is empty when no row matches.
        _result
      } finally {
        // The statement is closed even when a column lookup or read throws. Without this, a
        // failing row would leak the prepared statement on each re-run of the flow.
        _stmt.close()
      }
    }
  }

  /**
   * Emits accepted, live, unmerged items in the two fixed categories written in the SQL. It has no
   * LIMIT, so every matching row is loaded on each change.
   */
  public override fun inProgress(): Flow<List<MemoryItemEntity>> {
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Accepted' AND i.category IN ('待办', '备忘')\n        ORDER BY i.sortOrder IS NULL, i.sortOrder, i.createdAt DESC, i.id DESC"
    return createFlow(__db, true, arrayOf(
      "memory_items",
      "memory_events"
    )) { _connection ->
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
          // The query filters on status = 'Accepted', so this value is always 'Accepted' here.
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
          _item = MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits accepted, live, unmerged items in the single category written in the SQL, earliest due
   * first. Like inProgress it has no LIMIT.
   */
  public override fun appointments(): Flow<List<MemoryItemEntity>> {
    val _sql: String =
        "SELECT i.* FROM memory_items i LEFT JOIN memory_events e ON e.id = i.eventId\n        WHERE (e.id IS NULL OR e.deleted = 0) AND i.deleted = 0 AND i.mergedInto IS NULL AND i.status = 'Accepted' AND i.category = '约定'\n        ORDER BY i.dueAt IS NULL, i.dueAt, i.createdAt DESC, i.id DESC"
    return createFlow(__db, true, arrayOf(
      "memory_items",
      "memory_events"
    )) { _connection ->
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
          _item = MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads memory items, events and transcript lines for day and diary views. Every method prepares
  // one statement and closes it in a finally block, so a failed bind or read still releases it.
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

  // Rows of SELECT * are mapped by column name, so the column order in the table does not matter. A
  // column that is renamed or dropped fails at getColumnIndexOrThrow instead of being misread.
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

  // Room implementation of MemoryDao: queries that read merged memory items and statements
  // that edit events, assign lines and record done hints.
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

  // Room implementation of MemoryDao: runs the write queries for memory items, events,
  // pending digests and usage counters on the Room database.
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
     * No type converters are needed by this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
