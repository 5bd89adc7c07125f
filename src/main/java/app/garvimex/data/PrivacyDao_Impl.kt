/*
 * Reads and deletes rows through Room's connection API for the PrivacyDao interface. It maps
 * segment rows into SegmentEntity objects, counts and deletes the transcript lines, memory items,
 * line embeddings, voiceprint rows, segments and events tied to an id, and keeps a queue of file
 * paths in privacy_file_cleanup. Every method prepares one statement, binds its arguments by
 * 1-based position, steps it and closes it in a finally block, all inside a performSuspending call
 * that supplies a connection to a suspending caller. Writes run with isReadOnly false inside a
 * transaction, while the segment readers run read-only without one. Several deletes find their
 * rows through a subquery on transcript_lines by segmentId, so they match only while those lines
 * still exist and must run before deleteLines for the same segment. Each method is a separate
 * database call, so making a sequence of them atomic is left to the caller.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * The suppressions only silence warnings about the underscore-prefixed locals, casts and
 * projections; they change no behaviour.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PrivacyDao_Impl(
  __db: RoomDatabase,
) : PrivacyDao {
  /**
   * This is the database every method passes to performSuspending; init sets it once and nothing
   * reassigns it.
   */
  private val __db: RoomDatabase

  /**
   * This is the reusable insert helper behind queueCleanup: it supplies the SQL and binds a
   * PrivacyFileCleanup row's fields to it on whatever connection insert is given.
   */
  private val __insertAdapterOfPrivacyFileCleanup: EntityInsertAdapter<PrivacyFileCleanup>
  init {
    this.__db = __db
    this.__insertAdapterOfPrivacyFileCleanup = object : EntityInsertAdapter<PrivacyFileCleanup>() {
      // OR IGNORE turns an insert that would break a UNIQUE, PRIMARY KEY or NOT NULL constraint
      // into a silent no-op instead of an exception. If path is constrained unique, queueing the
      // same path twice therefore leaves one row and does not fail the caller.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `privacy_file_cleanup` (`path`) VALUES (?)"

      protected override fun bind(statement: SQLiteStatement, entity: PrivacyFileCleanup) {
        // The row's path is the only value written, bound to the single placeholder at index 1.
        statement.bindText(1, entity.path)
      }
    }
  }

  /**
   * Adds one path to the cleanup queue as a write inside a transaction (isReadOnly false,
   * inTransaction true). The adapter prepares, binds, steps and closes the insert on the
   * connection handed in here.
   */
  public override suspend fun queueCleanup(row: PrivacyFileCleanup): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfPrivacyFileCleanup.insert(_connection, row)
  }

  /**
   * Returns every queued path as a PrivacyFileCleanup in whatever order SQLite yields rows, since
   * the query has no ORDER BY. An empty table gives an empty list. It runs read-only but inside a
   * transaction (true, true).
   */
  public override suspend fun pendingCleanup(): List<PrivacyFileCleanup> {
    val _sql: String = "SELECT * FROM privacy_file_cleanup"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The column position is looked up by name instead of assumed, because SELECT * follows
        // the table's column order. A table without a path column makes this throw before any row
        // is read.
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _result: MutableList<PrivacyFileCleanup> = mutableListOf()
        // step() moves to the next row and returns false once the rows run out, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: PrivacyFileCleanup
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          _item = PrivacyFileCleanup(_tmpPath)
          _result.add(_item)
        }
        // The list is the block's value, so it is what performSuspending returns to the caller.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the segments whose startAt lies in the closed range from..until. Both ends count, so
   * from = 100, until = 200 matches startAt 100 and 200, and a from greater than until matches
   * nothing. Results are unordered because the SQL has no ORDER BY.
   */
  public override suspend fun recent(from: Long, until: Long): List<SegmentEntity> {
    val _sql: String = "SELECT * FROM segments WHERE startAt >= ? AND startAt <= ?"
    // This runs read-only and outside a transaction (true, false), unlike pendingCleanup, which
    // asks for one.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1 in SQL order: 1 is the lower bound and 2 the upper.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        // All twenty-two column positions are resolved by name once, before the loop, and reused
        // for every row. If the segments table lacks any of these columns, the call throws instead
        // of returning partial data.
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
        // Matching rows are collected into a new list, so no match gives an empty list and never
        // null.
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
          val _tmpAttempts: Int
          // SQLite integers are 64-bit, so toInt narrows the value by keeping its low 32 bits: 5
          // stays 5, but 4294967301 would also become 5.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // Each nullable column is tested with isNull first, because getLong and getText return
          // plain non-null values and cannot express NULL. A NULL nextRetryAt becomes Kotlin null,
          // and any stored number is kept.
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
          // sentMillis and playbackMillis are read without an isNull check, because their fields
          // are non-null Long.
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
          val _tmpRedoPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
          // The boolean is stored as an integer: any nonzero value, such as 1 or 2, reads as true,
          // and only 0 reads as false.
          _tmpRedoPending = _tmp != 0
          val _tmpSeparateSpeakers: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
          }
          // separateSpeakers has three states: NULL stays null, 0 becomes false and any other
          // integer becomes true. The let runs only when a value was present.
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
          // SegmentEntity is built positionally, so these arguments must stay in the constructor's
          // parameter order. Swapping two values of the same type, such as startAt and endAt,
          // would compile and silently mis-map the fields.
          _item =
              SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one segment by id and returns null when no row matches. Only the first row is read,
   * so at most one entity comes back even if several rows matched.
   */
  public override suspend fun segment(id: Long): SegmentEntity? {
    val _sql: String = "SELECT * FROM segments WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column lookup and row mapping mirror recent, so a change to the SegmentEntity columns
        // has to be made in all three segment readers.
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
        // A single step decides the outcome: true means a row exists and is mapped, and false
        // leads to the null branch.
        val _result: SegmentEntity?
        if (_stmt.step()) {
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
          val _tmpRedoPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
          _tmpRedoPending = _tmp != 0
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
          _result =
              SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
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
   * Returns each segment that has at least one transcript line whose eventId equals the given id,
   * with the same row mapping as recent.
   */
  public override suspend fun eventSegments(id: Long): List<SegmentEntity> {
    // DISTINCT collapses the join's duplicates: a segment with three lines in event 4 would
    // otherwise appear three times, and here appears once. Only s.* is selected, so the column
    // names match the lookups used by recent.
    val _sql: String =
        "SELECT DISTINCT s.* FROM segments s JOIN transcript_lines l ON l.segmentId = s.id WHERE l.eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
          val _tmpRedoPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
          _tmpRedoPending = _tmp != 0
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
  }

  /**
   * Counts the transcript lines attached to an event; an event with no lines gives 0.
   */
  public override suspend fun eventLineCount(id: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM transcript_lines WHERE eventId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch only guards against an empty
        // result and maps it to 0.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the lone COUNT(*) value, and a count above Int.MAX_VALUE would wrap
          // when narrowed.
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
   * Removes a path from the cleanup queue. A path that is not in the table deletes nothing and
   * raises no error, and since the method returns Unit, callers cannot tell whether a row was
   * removed.
   */
  public override suspend fun cleaned(path: String): Unit {
    val _sql: String = "DELETE FROM privacy_file_cleanup WHERE path = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        // For a DELETE, one step runs the whole statement and no row comes back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the memory_items whose lineId belongs to any transcript line of the given segment and
   * returns how many were removed.
   */
  public override suspend fun deleteLineItems(id: Long): Int {
    // The subquery resolves line ids at call time. It must therefore run before deleteLines
    // removes that segment's lines; afterwards it matches nothing and returns 0.
    val _sql: String =
        "DELETE FROM memory_items WHERE lineId IN (SELECT id FROM transcript_lines WHERE segmentId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // getTotalChangedRows reads the change count on the same connection right after the step,
        // so it reports this DELETE's rows; read after another statement, it would report that one
        // instead.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the memory items tagged directly with an event id and returns the count. It does not
   * touch the memory_events row, which deleteEvent removes.
   */
  public override suspend fun deleteEventItems(id: Long): Int {
    val _sql: String = "DELETE FROM memory_items WHERE eventId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches memory items by a single lineId with no subquery, so it finds them whether or not that
   * transcript line still exists, and returns the number removed.
   */
  public override suspend fun deleteLineItemsById(id: Long): Int {
    val _sql: String = "DELETE FROM memory_items WHERE lineId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the transcript line with this id and returns the number of rows removed, 0 when none
   * matched.
   */
  public override suspend fun deleteLine(id: Long): Int {
    val _sql: String = "DELETE FROM transcript_lines WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the embeddings of kind 'line' whose refId is one of the segment's lines; embeddings of
   * other kinds with the same refId stay. Like deleteLineItems, it relies on the lines still
   * existing, and it returns no count.
   */
  public override suspend fun deleteLineVectors(id: Long): Unit {
    val _sql: String =
        "DELETE FROM embeddings WHERE kind = 'line' AND refId IN (SELECT id FROM transcript_lines WHERE segmentId = ?)"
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
   * Removes all transcript lines of a segment and returns how many were removed. Run it after the
   * deletes that find rows through transcript_lines, or those deletes will find nothing.
   */
  public override suspend fun deleteLines(id: Long): Int {
    val _sql: String = "DELETE FROM transcript_lines WHERE segmentId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the voiceprint samples tied to the segment, either directly by segmentId or through a
   * sourceLineId that is one of the segment's lines. The subquery part again needs the lines to
   * still exist.
   */
  public override suspend fun deleteSamples(id: Long): Unit {
    val _sql: String =
        "DELETE FROM voiceprint_samples WHERE segmentId = ? OR sourceLineId IN (SELECT id FROM transcript_lines WHERE segmentId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // The same id fills both placeholders: 1 for the direct segmentId test and 2 for the
        // subquery.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the voiceprint exclusions recorded against the segment. It returns Unit, so no count is
   * reported.
   */
  public override suspend fun deleteExclusions(id: Long): Unit {
    val _sql: String = "DELETE FROM voiceprint_exclusions WHERE segmentId = ?"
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
   * Deletes the segment row and returns the number removed. This statement touches only the
   * segments table, so rows in the other tables are removed by the separate calls above.
   */
  public override suspend fun deleteSegment(id: Long): Int {
    val _sql: String = "DELETE FROM segments WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the memory_events row with this id and returns the count. This statement touches only
   * memory_events; deleteEventItems is the call that removes items tagged with the event.
   */
  public override suspend fun deleteEvent(id: Long): Int {
    val _sql: String = "DELETE FROM memory_events WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list of type converters this DAO needs is empty, because every column is read straight
     * as Long, Int, String or an integer turned into Boolean inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
