/*
 * Stores audio segments and transcript lines in SQLite through Room, and reads them back. It also
 * runs a pending-result cycle on each line's voiceInputJson and voiceInputPendingUntil columns.
 * Two insert adapters turn entity fields into positional bind values, and every read maps rows
 * back, column by column, into TranscriptLineEntity objects. A line with a non-null
 * voiceInputPendingUntil is waiting: sent() moves its deadline, finish() writes the JSON and
 * clears the marker in one UPDATE, and recover() clears every marker at once. Lines that have JSON
 * are the ones recent() and observed() return, and the ones micLines() and deleteLines() leave
 * alone.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method works through the one RoomDatabase passed in and takes a connection from it for
 * just that call. No state is kept between calls beyond the two insert adapters.
 */
class VoiceInputDao_Impl(
  private val db: RoomDatabase,
) : VoiceInputDao() {
  /**
   * Turns a SegmentEntity into the 22 bind values of the segments INSERT. Bind positions must
   * follow the column order in createQuery exactly, so adding or moving a column means editing
   * both together.
   */
  private val segmentEntityInsertAdapter: EntityInsertAdapter<SegmentEntity> = object :
      EntityInsertAdapter<SegmentEntity>() {
    // OR ABORT makes a constraint clash fail the statement and throw, instead of replacing or
    // skipping the row. nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 gets a
    // key from SQLite, while an id of 7 is written as 7.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `segments` (`id`,`startAt`,`endAt`,`sourceId`,`path`,`sizeBytes`,`status`,`attempts`,`nextRetryAt`,`error`,`completedAt`,`logId`,`sentMillis`,`voiceprintProcessedAt`,`playbackMillis`,`firstFailedAt`,`asrSource`,`redoPending`,`separateSpeakers`,`importRecordId`,`importChannel`,`speakerCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SegmentEntity) {
      // Position 1 is the value that nullif sees, so the 0-to-NULL switch happens inside SQL, not
      // here.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.startAt)
      statement.bindLong(3, entity.endAt)
      statement.bindText(4, entity.sourceId)
      statement.bindText(5, entity.path)
      statement.bindLong(6, entity.sizeBytes)
      statement.bindText(7, entity.status)
      statement.bindLong(8, entity.attempts.toLong())
      // A null field is bound as SQL NULL, never as 0 or empty text. The same pattern repeats for
      // every optional column below.
      val _tmpNextRetryAt: Long? = entity.nextRetryAt
      if (_tmpNextRetryAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpNextRetryAt)
      }
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpError)
      }
      val _tmpCompletedAt: Long? = entity.completedAt
      if (_tmpCompletedAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpCompletedAt)
      }
      val _tmpLogId: String? = entity.logId
      if (_tmpLogId == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpLogId)
      }
      // sentMillis and playbackMillis are non-nullable, so they are always bound as numbers with
      // no NULL branch.
      statement.bindLong(13, entity.sentMillis)
      val _tmpVoiceprintProcessedAt: Long? = entity.voiceprintProcessedAt
      if (_tmpVoiceprintProcessedAt == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpVoiceprintProcessedAt)
      }
      statement.bindLong(15, entity.playbackMillis)
      val _tmpFirstFailedAt: Long? = entity.firstFailedAt
      if (_tmpFirstFailedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpFirstFailedAt)
      }
      val _tmpAsrSource: String? = entity.asrSource
      if (_tmpAsrSource == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpAsrSource)
      }
      // Booleans are stored as integers: true as 1, false as 0.
      val _tmp: Int = if (entity.redoPending) 1 else 0
      statement.bindLong(18, _tmp.toLong())
      val _tmpSeparateSpeakers: Boolean? = entity.separateSpeakers
      // separateSpeakers keeps three states: null becomes SQL NULL, true becomes 1 and false
      // becomes 0, so "unknown" stays distinct from false.
      val _tmp_1: Int? = if (_tmpSeparateSpeakers == null) null else if (_tmpSeparateSpeakers) 1 else 0
      if (_tmp_1 == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, _tmp_1.toLong())
      }
      val _tmpImportRecordId: Long? = entity.importRecordId
      if (_tmpImportRecordId == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpImportRecordId)
      }
      val _tmpImportChannel: Int? = entity.importChannel
      if (_tmpImportChannel == null) {
        statement.bindNull(21)
      } else {
        statement.bindLong(21, _tmpImportChannel.toLong())
      }
      val _tmpSpeakerCount: Int? = entity.speakerCount
      if (_tmpSpeakerCount == null) {
        statement.bindNull(22)
      } else {
        statement.bindLong(22, _tmpSpeakerCount.toLong())
      }
    }
  }

  /**
   * Same scheme for transcript lines. The 15 positions must match the column list in createQuery,
   * and a null field is bound as SQL NULL.
   */
  private val transcriptLineEntityInsertAdapter: EntityInsertAdapter<TranscriptLineEntity> = object
      : EntityInsertAdapter<TranscriptLineEntity>() {
    // As for segments, an id of 0 becomes NULL through nullif so SQLite supplies the key, and a
    // constraint clash aborts the insert with an exception.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `transcript_lines` (`id`,`segmentId`,`startAt`,`endAt`,`text`,`speakerTag`,`speakerName`,`eventId`,`digestedAt`,`speakerScore`,`speakerPersonId`,`speakerManual`,`voiceInputJson`,`voiceInputPendingUntil`,`originalText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TranscriptLineEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.segmentId)
      statement.bindLong(3, entity.startAt)
      statement.bindLong(4, entity.endAt)
      statement.bindText(5, entity.text)
      val _tmpSpeakerTag: String? = entity.speakerTag
      if (_tmpSpeakerTag == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpSpeakerTag)
      }
      val _tmpSpeakerName: String? = entity.speakerName
      if (_tmpSpeakerName == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpSpeakerName)
      }
      val _tmpEventId: Long? = entity.eventId
      if (_tmpEventId == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpEventId)
      }
      val _tmpDigestedAt: Long? = entity.digestedAt
      if (_tmpDigestedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpDigestedAt)
      }
      // speakerScore is a Float, but the statement binds doubles, so the value is widened here and
      // narrowed back with toFloat() on read. Float to double and back is exact, so the stored
      // score round-trips unchanged.
      val _tmpSpeakerScore: Float? = entity.speakerScore
      if (_tmpSpeakerScore == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpSpeakerScore.toDouble())
      }
      val _tmpSpeakerPersonId: Long? = entity.speakerPersonId
      if (_tmpSpeakerPersonId == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpSpeakerPersonId)
      }
      // speakerManual is not nullable, so it always stores 1 or 0.
      val _tmp: Int = if (entity.speakerManual) 1 else 0
      statement.bindLong(12, _tmp.toLong())
      // A null voiceInputJson marks a line with no result yet. micLines and deleteLines only touch
      // such lines, while recent and observed only return the others.
      val _tmpVoiceInputJson: String? = entity.voiceInputJson
      if (_tmpVoiceInputJson == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpVoiceInputJson)
      }
      // A non-null value here at insert time is what lets sent() and finish() act on the line
      // later, since both skip lines where this column is null.
      val _tmpVoiceInputPendingUntil: Long? = entity.voiceInputPendingUntil
      if (_tmpVoiceInputPendingUntil == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpVoiceInputPendingUntil)
      }
      val _tmpOriginalText: String? = entity.originalText
      if (_tmpOriginalText == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpOriginalText)
      }
    }
  }

  /**
   * Inserts inside a write transaction (not read-only, in a transaction) and returns the new row
   * id. For an entity with id 0, that is the key SQLite picked.
   */
  public override suspend fun segment(row: SegmentEntity): Long = performSuspending(db, false, true)
      { _connection ->
    segmentEntityInsertAdapter.insertAndReturnId(_connection, row)
  }

  /**
   * Same write path as segment(), but for one transcript line. The returned id is the value
   * finish() and extend() take.
   */
  public override suspend fun line(row: TranscriptLineEntity): Long = performSuspending(db, false,
      true) { _connection ->
    transcriptLineEntityInsertAdapter.insertAndReturnId(_connection, row)
  }

  /**
   * Reads lines that have no voiceInputJson and whose segment's sourceId is not 'voice-input',
   * with startAt between from and to inclusive. For from=1000 and to=2000, lines starting at
   * exactly 1000 or 2000 are included; if from is greater than to, nothing matches. The inner join
   * drops lines whose segmentId has no segment row, and with no ORDER BY, row order is whatever
   * SQLite produces.
   */
  public override suspend fun micLines(from: Long, to: Long): List<TranscriptLineEntity> {
    val _sql: String =
        "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE s.sourceId != 'voice-input' AND l.voiceInputJson IS NULL AND l.startAt BETWEEN ? AND ?"
    // Runs read-only and outside a transaction. The statement is closed in finally even if a
    // column lookup or step throws.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
        // throws if the row lacks a column, so the table and TranscriptLineEntity must stay in
        // sync.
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
        // Each step() moves to the next row and returns false after the last one, so no match
        // yields an empty list, never null.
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
            // Read as a double and narrowed, mirroring how the adapter widened it on insert.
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
          // Any nonzero stored value counts as true, so 2 reads as true just like 1; only 0 is
          // false.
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
          // Arguments are positional and follow the constructor's parameter order. Reordering the
          // entity's parameters means editing this call and the three like it below.
          _item =
              TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item)
        }
        // The list is returned from the block while the statement is still open; the finally
        // closes it right after.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns lines that already have voiceInputJson, with startAt from at - 1800000 up to at,
   * inclusive, newest first. With at = 5000000 the window is 3200000 to 5000000. Lines with the
   * same startAt are ordered by larger id first, so the order is stable between calls.
   */
  public override suspend fun recent(at: Long): List<TranscriptLineEntity> {
    val _sql: String =
        "SELECT * FROM transcript_lines WHERE voiceInputJson IS NOT NULL AND startAt BETWEEN ? - 1800000 AND ? ORDER BY startAt DESC, id DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        // The same value fills both placeholders; the subtraction for the lower bound happens in
        // SQL, so the window always ends exactly at at.
        _stmt.bindLong(_argIndex, at)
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
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected, then again whenever transcript_lines
   * changes through this database, emitting the full list each time. Only that table is watched,
   * which matches the query since it reads no other table. Order is newest startAt first, then
   * larger id.
   */
  public override fun observed(): Flow<List<TranscriptLineEntity>> {
    val _sql: String =
        "SELECT * FROM transcript_lines WHERE voiceInputJson IS NOT NULL ORDER BY startAt DESC, id DESC"
    // The true argument runs each query in a transaction, so every emitted list comes from one
    // consistent read.
    return createFlow(db, true, arrayOf("transcript_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        // Each emission is a freshly built list, so lists already handed to collectors are never
        // changed afterwards.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a line through its segment: the segment's path must equal token. Only the first row is
   * read, and there is no ORDER BY, so if the segment has several lines, or several segments share
   * the path, which line comes back is not fixed. No match returns null.
   */
  public override suspend fun byToken(token: String): TranscriptLineEntity? {
    val _sql: String =
        "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id=l.segmentId WHERE s.path=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as text, so token is compared to path as an exact string value.
        _stmt.bindText(_argIndex, token)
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
        val _result: TranscriptLineEntity?
        if (_stmt.step()) {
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
          _result =
              TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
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
   * Deletes the listed lines, but only those still without voiceInputJson; ids that already have a
   * result, or do not exist, are skipped silently. The placeholder count comes from ids.size when
   * the SQL is built, so ids [4, 9] give "IN (?,?)" with 4 at position 1 and 9 at position 2.
   */
  public override suspend fun deleteLines(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM transcript_lines WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The voiceInputJson condition comes after the closing bracket, so it applies to every id in
    // the list.
    _stringBuilder.append(") AND voiceInputJson IS NULL")
    val _sql: String = _stringBuilder.toString()
    // Runs in a write transaction, and nothing reports how many rows were removed.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind positions start at 1 and advance once per id, in list order, which keeps them
        // aligned with the placeholders.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step runs the whole DELETE, since the statement returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the JSON and clears the pending marker in one UPDATE, but only on a line that is still
   * pending. Returns the changed-row count, which is 0 when the id is missing, the line is already
   * finished, or its marker was cleared by recover(). A caller can use that count to tell whether
   * its result was stored.
   */
  public override suspend fun finish(id: Long, json: String): Int {
    val _sql: String =
        "UPDATE transcript_lines SET voiceInputJson=?, voiceInputPendingUntil=NULL WHERE id=? AND voiceInputPendingUntil IS NOT NULL"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, json)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Reads SQLite's count of rows changed by the last statement on this connection. It must
        // run right after step(), on the same connection, inside the same transaction.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets a new pending deadline on every line whose segment has path equal to token. Lines that
   * are not pending are left alone, so this call cannot start a wait; it only moves the deadline
   * of one already set. If no segment has that path, nothing changes and no error is raised.
   */
  public override suspend fun sent(token: String, until: Long): Unit {
    val _sql: String =
        "UPDATE transcript_lines SET voiceInputPendingUntil=? WHERE segmentId IN (SELECT id FROM segments WHERE path=?) AND voiceInputPendingUntil IS NOT NULL"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, until)
        _argIndex = 2
        _stmt.bindText(_argIndex, token)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the line's text only while digestedAt is null, so once a line is digested its text is
   * frozen. Returns the changed-row count: 0 when the id is missing or the line is already
   * digested.
   */
  public override suspend fun extend(id: Long, text: String): Int {
    val _sql: String = "UPDATE transcript_lines SET text=? WHERE id=? AND digestedAt IS NULL"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, text)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the pending marker on every line at once, whatever its deadline, and leaves
   * voiceInputJson untouched. Afterwards finish() returns 0 and sent() does nothing for those
   * lines, because no method here sets a marker on an existing line.
   */
  public override suspend fun recover(): Unit {
    val _sql: String =
        "UPDATE transcript_lines SET voiceInputPendingUntil=NULL WHERE voiceInputPendingUntil IS NOT NULL"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With no row filter beyond the marker, one step updates all pending lines inside one
        // write transaction, so either every marker is cleared or none is.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room asks this for the type converter classes the DAO needs. The list is empty because every
   * field here is bound and read as a plain number or text value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
