/*
 * Stores a redo snapshot in redo_snapshot and reads related rows: events and segments overlapping
 * a time window, memory items and transcript lines of given events, and skill cards with no
 * deletedAt; it also overwrites one memory item. Each method passes a block to Room's
 * performSuspending, which supplies a connection for that call; the query blocks prepare SQL, bind
 * arguments from index 1, map rows into entities and close the statement in finally. The two
 * adapters built in init are kept for the object's lifetime and serve snapshot and item. Snapshot
 * reads see only slot 1 and come in three steps: metadata, payload length, then payload chunks;
 * clear empties the table.
 */
package app.garvimex.redo

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow

import kotlin.reflect.KClass

/**
 * Implements RedoDao against the RoomDatabase passed in. The database is used only as the argument
 * to performSuspending, which obtains a connection for each call, so no statement or connection
 * held here outlives a single method call.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class RedoDao_Impl(
  private val `db`: RoomDatabase,
) : RedoDao {
  /**
   * Writes RedoSnapshotRow values for snapshot; created once in init and reused, because its SQL
   * text never changes.
   */
  private val insertAdapter: EntityInsertAdapter<RedoSnapshotRow>

  /**
   * Runs the full-row UPDATE for item; like insertAdapter it is created once in init and reused on
   * every call.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<MemoryItemEntity>
  /**
   * Both adapters are assigned during construction, so they are set before any DAO method can run,
   * and they are only read afterwards.
   */
  init {
    // INSERT OR REPLACE makes a write replace rather than fail: when the new row collides with an
    // existing one on a primary or unique key, SQLite deletes the old row first. Writing twice
    // with the same key therefore leaves one row holding the later values.
    this.insertAdapter = object : EntityInsertAdapter<RedoSnapshotRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `redo_snapshot` (`slot`,`jobId`,`at`,`payload`,`applied`) VALUES (?,?,?,?,?)"

      // Placeholder order must match the column list in createQuery: slot, jobId, at, payload and
      // applied at indexes 1 to 5. Reordering only one side would still run but store values in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: RedoSnapshotRow) {
        statement.bindLong(1, entity.slot.toLong())
        statement.bindText(2, entity.jobId)
        statement.bindLong(3, entity.at)
        statement.bindText(4, entity.payload)
        // SQLite has no boolean type, so applied is stored as 1 for true and 0 for false;
        // snapshotMeta reads any nonzero value back as true.
        val _tmp: Int = if (entity.applied) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
    // Builds the statement that item uses to overwrite every column of one memory_items row,
    // matched by id.
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<MemoryItemEntity>() {
      // OR ABORT means a constraint violation stops this statement, undoes its changes and raises
      // an error to the caller. An id that matches no row updates zero rows without any error. The
      // SET list has 25 placeholders and the WHERE clause one more, 26 in all.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `memory_items` SET `id` = ?,`eventId` = ?,`category` = ?,`kind` = ?,`content` = ?,`dueText` = ?,`dueAt` = ?,`who` = ?,`lineId` = ?,`status` = ?,`createdAt` = ?,`doneAt` = ?,`statusChangedAt` = ?,`sortOrder` = ?,`mergedInto` = ?,`noMerge` = ?,`deleted` = ?,`editedAt` = ?,`doneHintLineId` = ?,`doneHintAt` = ?,`dismissedDoneLinesJson` = ?,`reminderVersion` = ?,`origin` = ?,`sourceText` = ?,`strongReminder` = ? WHERE `id` = ?"

      // Binds in the same order as the SET list. Each nullable property is checked and bound with
      // bindNull when absent, so SQL NULL is stored instead of a default value; Boolean properties
      // become 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryItemEntity) {
        statement.bindLong(1, entity.id)
        // A null eventId stores SQL NULL, and such an item then never matches the eventId IN
        // lookup in items.
        val _tmpEventId: Long? = entity.eventId
        if (_tmpEventId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpEventId)
        }
        statement.bindText(3, entity.category)
        val _tmpKind: String? = entity.kind
        if (_tmpKind == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpKind)
        }
        statement.bindText(5, entity.content)
        val _tmpDueText: String? = entity.dueText
        if (_tmpDueText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDueText)
        }
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDueAt)
        }
        val _tmpWho: String? = entity.who
        if (_tmpWho == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpWho)
        }
        val _tmpLineId: Long? = entity.lineId
        if (_tmpLineId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLineId)
        }
        statement.bindText(10, entity.status)
        statement.bindLong(11, entity.createdAt)
        val _tmpDoneAt: Long? = entity.doneAt
        if (_tmpDoneAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpDoneAt)
        }
        val _tmpStatusChangedAt: Long? = entity.statusChangedAt
        if (_tmpStatusChangedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpStatusChangedAt)
        }
        val _tmpSortOrder: Long? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpSortOrder)
        }
        val _tmpMergedInto: Long? = entity.mergedInto
        if (_tmpMergedInto == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpMergedInto)
        }
        // noMerge, deleted and strongReminder are written as 1 or 0, matching how items reads them
        // back, where any nonzero value means true.
        val _tmp: Int = if (entity.noMerge) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        val _tmp_1: Int = if (entity.deleted) 1 else 0
        statement.bindLong(17, _tmp_1.toLong())
        val _tmpEditedAt: Long? = entity.editedAt
        if (_tmpEditedAt == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpEditedAt)
        }
        val _tmpDoneHintLineId: Long? = entity.doneHintLineId
        if (_tmpDoneHintLineId == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpDoneHintLineId)
        }
        val _tmpDoneHintAt: Long? = entity.doneHintAt
        if (_tmpDoneHintAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDoneHintAt)
        }
        // dismissedDoneLinesJson, reminderVersion and origin have no null branch, since bindText
        // and bindLong here take non-null values; the entity must supply them.
        statement.bindText(21, entity.dismissedDoneLinesJson)
        statement.bindLong(22, entity.reminderVersion)
        statement.bindText(23, entity.origin)
        val _tmpSourceText: String? = entity.sourceText
        if (_tmpSourceText == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpSourceText)
        }
        val _tmp_2: Int = if (entity.strongReminder) 1 else 0
        statement.bindLong(25, _tmp_2.toLong())
        // The id is bound a second time for the WHERE placeholder. Because the same value also
        // fills SET id, the row's key is written back unchanged; for id 42 the statement sets id =
        // 42 on the row where id = 42.
        statement.bindLong(26, entity.id)
      }
    }
  }

  /**
   * Saves a snapshot row with read-only false and transaction true, so the insert either commits
   * whole or leaves the table as it was.
   */
  public override suspend fun snapshot(row: RedoSnapshotRow): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapter.insert(_connection, row)
  }

  /**
   * Overwrites one memory item by id inside a write transaction. The count of changed rows
   * returned by handle is dropped, so an id with no matching row finishes without error and
   * without effect.
   */
  public override suspend fun item(row: MemoryItemEntity): Unit = performSuspending(db, false, true)
      { _connection ->
    updateAdapter.handle(_connection, row)
  }

  /**
   * Returns the slot 1 row with slot, jobId, at and applied filled in, or null when no slot 1 row
   * exists, for example right after clear. It runs read-only and outside a transaction.
   */
  public override suspend fun snapshotMeta(): RedoSnapshotRow? = performSuspending(db, true, false)
      { _connection ->
    // The payload column is returned empty here; its content is read in parts via payloadPart.
    val _sql: String = "SELECT slot, jobId, at, '' AS payload, applied FROM redo_snapshot WHERE slot = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Indexes are fixed positions in the explicit SELECT list rather than looked up by name, so
      // changing the order or number of selected columns means changing these five values too.
      val _columnIndexOfSlot: Int = 0
      val _columnIndexOfJobId: Int = 1
      val _columnIndexOfAt: Int = 2
      val _columnIndexOfPayload: Int = 3
      val _columnIndexOfApplied: Int = 4
      // step is called once, so at most one row becomes the result even if more than one row
      // matched.
      val _result: RedoSnapshotRow?
      if (_stmt.step()) {
        val _tmpSlot: Int
        _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
        val _tmpJobId: String
        _tmpJobId = _stmt.getText(_columnIndexOfJobId)
        val _tmpAt: Long
        _tmpAt = _stmt.getLong(_columnIndexOfAt)
        val _tmpPayload: String
        // Always the empty string here; it fills the non-null payload field without reading the
        // stored text.
        _tmpPayload = _stmt.getText(_columnIndexOfPayload)
        val _tmpApplied: Boolean
        val _tmp: Int
        // applied comes back as an integer; 0 maps to false and any other value, such as 1, maps
        // to true.
        _tmp = _stmt.getLong(_columnIndexOfApplied).toInt()
        _tmpApplied = _tmp != 0
        _result = RedoSnapshotRow(_tmpSlot,_tmpJobId,_tmpAt,_tmpPayload,_tmpApplied)
      } else {
        _result = null
      }
      _result
    } finally {
      // Closing in finally releases the prepared statement even when stepping or reading throws.
      _stmt.close()
    }
  }

  /**
   * Returns the payload length of the slot 1 row. SQLite's length counts characters for text, the
   * same unit that payloadPart's from and count use, so a result of 2500 means three reads of up
   * to 1000 characters.
   */
  public override suspend fun payloadLength(): Int? = performSuspending(db, true, false) {
      _connection ->
    val _sql: String = "SELECT length(payload) FROM redo_snapshot WHERE slot = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The outer null covers a missing row and the inner isNull check covers a NULL payload; both
      // reach the caller as null, so the two cases cannot be told apart from the result.
      val _result: Int?
      if (_stmt.step()) {
        val _tmp: Int?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0).toInt()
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

  /**
   * Returns up to count characters of the slot 1 payload starting at the 1-based position from,
   * using SQLite substr. For a 2500-character payload read in steps of 1000, from 1, 1001 and 2001
   * yield 1000, 1000 and 500 characters. A from past the end gives an empty string, and from 0
   * with count 1000 yields only 999 characters; no row or a NULL payload gives null.
   */
  public override suspend fun payloadPart(from: Int, count: Int): String? = performSuspending(db,
      true, false) { _connection ->
    val _sql: String = "SELECT substr(payload, ?, ?) FROM redo_snapshot WHERE slot = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // from and count are widened to Long and fill the substr placeholders in order, start first,
      // then length.
      _stmt.bindLong(_argIndex, from.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, count.toLong())
      val _result: String?
      if (_stmt.step()) {
        val _tmp: String?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getText(0)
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

  /**
   * Returns events not flagged deleted whose span overlaps the window, ordered by startAt then id.
   * Overlap means startAt < end and endAt > start: with start 100 and end 200, an event from 150
   * to 250 is included, while one ending exactly at 100 or starting exactly at 200 is not.
   */
  public override suspend fun events(start: Long, end: Long): List<MemoryEventEntity> =
      performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM memory_events WHERE deleted = 0 AND startAt < ? AND endAt > ? ORDER BY startAt, id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // end goes to the first placeholder because the SQL tests startAt < ? first. Swapping the
      // two binds would instead select events that start before start and end after end, that is,
      // only events covering the whole window.
      _stmt.bindLong(_argIndex, end)
      _argIndex = 2
      _stmt.bindLong(_argIndex, start)
      // SELECT * leaves column positions to the table layout, so each index is looked up by name
      // once, before the loop. getColumnIndexOrThrow throws when a name is absent, so a missing or
      // renamed column fails the call instead of reading another column.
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
      // Each step yields one row, appended in ORDER BY order; a window with no matches returns an
      // empty list, not null.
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
          // intensity is read as a Long and narrowed with toInt, which keeps only the low 32 bits
          // of any larger stored value.
          _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
        }
        // important, deleted and starred are integers in the table, nonzero meaning true. Since
        // the query keeps only rows with deleted = 0, deleted is false in every returned event.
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
        // Arguments are positional, so their order has to follow MemoryEventEntity's parameter
        // order; swapping same-typed neighbours such as title and summary would still compile and
        // exchange the data.
        _item =
            MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns segments overlapping start to end with the same strict test and bind order as events,
   * ordered by startAt then id. Unlike events there is no deleted filter, so every segment in the
   * window is returned.
   */
  public override suspend fun segments(start: Long, end: Long): List<SegmentEntity> =
      performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM segments WHERE startAt < ? AND endAt > ? ORDER BY startAt, id"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, end)
      _argIndex = 2
      _stmt.bindLong(_argIndex, start)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
      val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
      val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
      val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
      val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfNextRetryAt: Int = getColumnIndexOrThrow(_stmt, "nextRetryAt")
      val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
      val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
      val _columnIndexOfLogId: Int = getColumnIndexOrThrow(_stmt, "logId")
      val _columnIndexOfSentMillis: Int = getColumnIndexOrThrow(_stmt, "sentMillis")
      val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt,
          "voiceprintProcessedAt")
      val _columnIndexOfPlaybackMillis: Int = getColumnIndexOrThrow(_stmt, "playbackMillis")
      val _columnIndexOfFirstFailedAt: Int = getColumnIndexOrThrow(_stmt, "firstFailedAt")
      val _columnIndexOfAsrSource: Int = getColumnIndexOrThrow(_stmt, "asrSource")
      val _columnIndexOfRedoPending: Int = getColumnIndexOrThrow(_stmt, "redoPending")
      val _columnIndexOfSeparateSpeakers: Int = getColumnIndexOrThrow(_stmt, "separateSpeakers")
      val _columnIndexOfImportRecordId: Int = getColumnIndexOrThrow(_stmt, "importRecordId")
      val _columnIndexOfImportChannel: Int = getColumnIndexOrThrow(_stmt, "importChannel")
      val _columnIndexOfSpeakerCount: Int = getColumnIndexOrThrow(_stmt, "speakerCount")
      val _result: MutableList<SegmentEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SegmentEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpStartAt: Long
        _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
        val _tmpEndAt: Long
        _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
        val _tmpSourceId: String
        _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
        val _tmpPath: String
        _tmpPath = _stmt.getText(_columnIndexOfPath)
        val _tmpSizeBytes: Long
        _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        // attempts, importChannel and speakerCount are stored as integers and narrowed from Long
        // to Int when read.
        val _tmpAttempts: Int
        _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
        val _tmpNextRetryAt: Long?
        if (_stmt.isNull(_columnIndexOfNextRetryAt)) {
          _tmpNextRetryAt = null
        } else {
          _tmpNextRetryAt = _stmt.getLong(_columnIndexOfNextRetryAt)
        }
        val _tmpError: String?
        if (_stmt.isNull(_columnIndexOfError)) {
          _tmpError = null
        } else {
          _tmpError = _stmt.getText(_columnIndexOfError)
        }
        val _tmpCompletedAt: Long?
        if (_stmt.isNull(_columnIndexOfCompletedAt)) {
          _tmpCompletedAt = null
        } else {
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
        }
        val _tmpLogId: String?
        if (_stmt.isNull(_columnIndexOfLogId)) {
          _tmpLogId = null
        } else {
          _tmpLogId = _stmt.getText(_columnIndexOfLogId)
        }
        val _tmpSentMillis: Long
        _tmpSentMillis = _stmt.getLong(_columnIndexOfSentMillis)
        val _tmpVoiceprintProcessedAt: Long?
        if (_stmt.isNull(_columnIndexOfVoiceprintProcessedAt)) {
          _tmpVoiceprintProcessedAt = null
        } else {
          _tmpVoiceprintProcessedAt = _stmt.getLong(_columnIndexOfVoiceprintProcessedAt)
        }
        val _tmpPlaybackMillis: Long
        _tmpPlaybackMillis = _stmt.getLong(_columnIndexOfPlaybackMillis)
        val _tmpFirstFailedAt: Long?
        if (_stmt.isNull(_columnIndexOfFirstFailedAt)) {
          _tmpFirstFailedAt = null
        } else {
          _tmpFirstFailedAt = _stmt.getLong(_columnIndexOfFirstFailedAt)
        }
        val _tmpAsrSource: String?
        if (_stmt.isNull(_columnIndexOfAsrSource)) {
          _tmpAsrSource = null
        } else {
          _tmpAsrSource = _stmt.getText(_columnIndexOfAsrSource)
        }
        // redoPending is a non-null flag: 0 is false, any other value true.
        val _tmpRedoPending: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
        _tmpRedoPending = _tmp != 0
        // separateSpeakers keeps three states: SQL NULL stays null, 0 becomes false, and any other
        // value becomes true; the let runs only when a value was read.
        val _tmpSeparateSpeakers: Boolean?
        val _tmp_1: Int?
        if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
        }
        _tmpSeparateSpeakers = _tmp_1?.let { it != 0 }
        val _tmpImportRecordId: Long?
        if (_stmt.isNull(_columnIndexOfImportRecordId)) {
          _tmpImportRecordId = null
        } else {
          _tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
        }
        val _tmpImportChannel: Int?
        if (_stmt.isNull(_columnIndexOfImportChannel)) {
          _tmpImportChannel = null
        } else {
          _tmpImportChannel = _stmt.getLong(_columnIndexOfImportChannel).toInt()
        }
        val _tmpSpeakerCount: Int?
        if (_stmt.isNull(_columnIndexOfSpeakerCount)) {
          _tmpSpeakerCount = null
        } else {
          _tmpSpeakerCount = _stmt.getLong(_columnIndexOfSpeakerCount).toInt()
        }
        _item =
            SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns memory items whose eventId is in ids, so the list holds event ids, not item ids. Items
   * with a NULL eventId never match, rows flagged deleted are not filtered out, and with no ORDER
   * BY the row order is whatever SQLite produces.
   */
  public override suspend fun items(ids: List<Long>): List<MemoryItemEntity> {
    // The SQL is built before performSuspending because its placeholder count depends on ids.size:
    // three ids give IN (?,?,?). An empty list gives IN (), which SQLite accepts and which matches
    // no row, so the result is an empty list.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM memory_items WHERE eventId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs read-only and outside a transaction; the SQL string built above is used unchanged
    // inside the block.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding walks ids in list order from index 1, so each value lands in the placeholder
        // appended for it. Duplicate ids only repeat a value and do not duplicate rows, because IN
        // tests membership.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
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
        // Nullable columns go through isNull, so SQL NULL becomes Kotlin null; non-null columns
        // are read directly, and boolean columns map nonzero to true.
        val _result: MutableList<MemoryItemEntity> = mutableListOf()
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
          _item_1 =
              MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns transcript lines of the given event ids, ordered by startAt then id across all events
   * together rather than grouped per event. Placeholders are built from ids.size as in items, an
   * empty list returns no lines, and lines with a NULL eventId are never returned.
   */
  public override suspend fun eventLines(ids: List<Long>): List<TranscriptLineEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM transcript_lines WHERE eventId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // ORDER BY follows the closing parenthesis of the IN list, so the clause stays valid for any
    // number of placeholders, including none.
    _stringBuilder.append(") ORDER BY startAt, id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Column lookups happen once per call, after binding and before the first step, and are
        // reused for every row.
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
            // speakerScore is read as a double and narrowed to Float, so values come back at
            // single precision; a stored 0.1 returns as the nearest Float.
            _tmpSpeakerScore = _stmt.getDouble(_columnIndexOfSpeakerScore).toFloat()
          }
          val _tmpSpeakerPersonId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerPersonId)) {
            _tmpSpeakerPersonId = null
          } else {
            _tmpSpeakerPersonId = _stmt.getLong(_columnIndexOfSpeakerPersonId)
          }
          // speakerManual is non-null: 0 is false, any other value true.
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

  /**
   * Returns skill cards whose deletedAt is NULL, so deletedAt is null in every returned row. There
   * is no ORDER BY, so SQL gives callers no ordering.
   */
  public override suspend fun cards(): List<SkillCardRow> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM skill_cards WHERE deletedAt IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // skill_cards is read with SELECT *, so each column is found by name; a table lacking one of
      // these columns makes the call throw before any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfSkillId: Int = getColumnIndexOrThrow(_stmt, "skillId")
      val _columnIndexOfSkillVersion: Int = getColumnIndexOrThrow(_stmt, "skillVersion")
      val _columnIndexOfSkillName: Int = getColumnIndexOrThrow(_stmt, "skillName")
      val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
      val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
      val _columnIndexOfEntity: Int = getColumnIndexOrThrow(_stmt, "entity")
      val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
      val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
      val _columnIndexOfFieldsJson: Int = getColumnIndexOrThrow(_stmt, "fieldsJson")
      val _columnIndexOfValuesJson: Int = getColumnIndexOrThrow(_stmt, "valuesJson")
      val _columnIndexOfEvidenceJson: Int = getColumnIndexOrThrow(_stmt, "evidenceJson")
      val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
      val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
      val _result: MutableList<SkillCardRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: SkillCardRow
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpSkillId: String
        _tmpSkillId = _stmt.getText(_columnIndexOfSkillId)
        val _tmpSkillVersion: Int
        _tmpSkillVersion = _stmt.getLong(_columnIndexOfSkillVersion).toInt()
        val _tmpSkillName: String
        _tmpSkillName = _stmt.getText(_columnIndexOfSkillName)
        val _tmpIcon: String
        _tmpIcon = _stmt.getText(_columnIndexOfIcon)
        val _tmpDate: Long
        _tmpDate = _stmt.getLong(_columnIndexOfDate)
        val _tmpEntity: String
        _tmpEntity = _stmt.getText(_columnIndexOfEntity)
        val _tmpAt: Long
        _tmpAt = _stmt.getLong(_columnIndexOfAt)
        val _tmpEndAt: Long?
        if (_stmt.isNull(_columnIndexOfEndAt)) {
          _tmpEndAt = null
        } else {
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
        }
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpSummary: String
        _tmpSummary = _stmt.getText(_columnIndexOfSummary)
        val _tmpFieldsJson: String
        _tmpFieldsJson = _stmt.getText(_columnIndexOfFieldsJson)
        val _tmpValuesJson: String
        _tmpValuesJson = _stmt.getText(_columnIndexOfValuesJson)
        val _tmpEvidenceJson: String
        _tmpEvidenceJson = _stmt.getText(_columnIndexOfEvidenceJson)
        val _tmpGeneratedAt: Long
        _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
        val _tmpManual: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfManual).toInt()
        _tmpManual = _tmp != 0
        val _tmpDeletedAt: Long?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
        }
        val _tmpAliasesJson: String
        _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
        _item =
            SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row of redo_snapshot, not only slot 1, inside a write transaction. Afterwards
   * snapshotMeta, payloadLength and payloadPart return null until snapshot writes a slot 1 row
   * again.
   */
  public override suspend fun clear(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM redo_snapshot"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE produces no rows, so a single step runs it to completion, and its return value is
      // ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Tells Room which type converters this DAO needs. The list is empty because every column is
   * read or written through long, double, text or null values.
   */
  public companion object {
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
