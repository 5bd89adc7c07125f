/*
 * Stores and reads import records for a Room database by preparing SQL on a SQLiteConnection and
 * mapping each row by hand into ImportRecordRow, SegmentEntity, TranscriptLineEntity or
 * MemoryItemEntity. Writes go through three adapters built once in init, which bind entity fields
 * to fixed parameter positions, and run on a writable connection inside a transaction; plain reads
 * use read-only connections. The three flow queries re-run whenever the segments or import_records
 * tables change. They attach segments to records in two passes: they collect the record ids, load
 * every matching segment with one IN query, then build the results. Booleans are written as 1 or
 * 0, and nullable columns are tested with isNull before they are read.
 */
package app.garvimex.importer

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and the adapters built from it. Each DAO method reaches the database only
 * through performSuspending, performInTransactionSuspending or createFlow. Each statement it
 * prepares is closed inside the block that prepared it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ImportRecordDao_Impl(
    __db: RoomDatabase,
) : ImportRecordDao() {
  /**
   * Every query and write goes through this database. The adapters below are built once against it
   * and reused for the life of this object.
   */
  private val __db: RoomDatabase

  /**
   * Inserts import records, turning an id of 0 into NULL and skipping rows that break a
   * constraint. insert is its only user.
   */
  private val __insertAdapterOfImportRecordRow: EntityInsertAdapter<ImportRecordRow>

  /**
   * Rewrites a whole import record matched by id. update is its only user.
   */
  private val __updateAdapterOfImportRecordRow: EntityDeleteOrUpdateAdapter<ImportRecordRow>

  /**
   * Rewrites a whole transcript line matched by id. This class only updates transcript lines and
   * never inserts them.
   */
  private val __updateAdapterOfTranscriptLineEntity: EntityDeleteOrUpdateAdapter<TranscriptLineEntity>
  /**
   * The adapters are built here once, not per call, so their SQL text is fixed for the object's
   * life. The parameter numbers each bind method writes to must stay in step with the column order
   * in its createQuery string.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfImportRecordRow = object : EntityInsertAdapter<ImportRecordRow>() {
      // nullif(?, 0) sends NULL instead of the literal 0, so a row built with id 0 leaves the key
      // value to the table definition, while any other id, such as 42, is written as given. OR
      // IGNORE skips a row that would break a constraint instead of failing the call.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `import_records` (`id`,`pendingId`,`fileName`,`kind`,`startAt`,`endAt`,`byChannel`,`status`,`error`,`cardId`,`ingestComplete`,`revision`,`summaryRequested`,`speakersReady`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers follow the column list above, from 1 for id through 14 for
      // speakersReady. Reordering either side without the other writes fields into the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: ImportRecordRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pendingId)
        statement.bindText(3, entity.fileName)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.startAt)
        statement.bindLong(6, entity.endAt)
        // Booleans are stored as 1 or 0. This matches the "= 1" tests in pending and the "!= 0"
        // reads in every mapper below.
        val _tmp: Int = if (entity.byChannel) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
        val _tmpError: String? = entity.error
        // error and cardId are the only nullable fields of an import record, so they alone get an
        // explicit bindNull. Every other bind takes the field as given.
        if (_tmpError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpError)
        }
        val _tmpCardId: Long? = entity.cardId
        if (_tmpCardId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCardId)
        }
        val _tmp_1: Int = if (entity.ingestComplete) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.revision)
        val _tmp_2: Int = if (entity.summaryRequested) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.speakersReady) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
      }
    }
    this.__updateAdapterOfImportRecordRow = object : EntityDeleteOrUpdateAdapter<ImportRecordRow>()
        {
      // Writes all fourteen columns, including id itself, so the stored row becomes a copy of the
      // passed object. If no row has that id, the statement changes nothing and raises no error.
      // OR ABORT undoes only this statement when a constraint fails.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `import_records` SET `id` = ?,`pendingId` = ?,`fileName` = ?,`kind` = ?,`startAt` = ?,`endAt` = ?,`byChannel` = ?,`status` = ?,`error` = ?,`cardId` = ?,`ingestComplete` = ?,`revision` = ?,`summaryRequested` = ?,`speakersReady` = ? WHERE `id` = ?"

      // Positions 1 to 14 match the insert adapter. Position 15 repeats the id for the WHERE
      // clause, so the SET of id always writes back the value the row already has, and a row
      // cannot be moved to a new key this way.
      protected override fun bind(statement: SQLiteStatement, entity: ImportRecordRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.pendingId)
        statement.bindText(3, entity.fileName)
        statement.bindText(4, entity.kind)
        statement.bindLong(5, entity.startAt)
        statement.bindLong(6, entity.endAt)
        val _tmp: Int = if (entity.byChannel) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpError)
        }
        val _tmpCardId: Long? = entity.cardId
        if (_tmpCardId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCardId)
        }
        val _tmp_1: Int = if (entity.ingestComplete) 1 else 0
        statement.bindLong(11, _tmp_1.toLong())
        statement.bindLong(12, entity.revision)
        val _tmp_2: Int = if (entity.summaryRequested) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.speakersReady) 1 else 0
        statement.bindLong(14, _tmp_3.toLong())
        // This is the WHERE key, the same value written at position 1.
        statement.bindLong(15, entity.id)
      }
    }
    this.__updateAdapterOfTranscriptLineEntity = object :
        EntityDeleteOrUpdateAdapter<TranscriptLineEntity>() {
      // Overwrites all fifteen stored columns of a transcript line from the entity. Any field the
      // caller left at an old value replaces what the table holds now, including originalText and
      // voiceInputJson.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `transcript_lines` SET `id` = ?,`segmentId` = ?,`startAt` = ?,`endAt` = ?,`text` = ?,`speakerTag` = ?,`speakerName` = ?,`eventId` = ?,`digestedAt` = ?,`speakerScore` = ?,`speakerPersonId` = ?,`speakerManual` = ?,`voiceInputJson` = ?,`voiceInputPendingUntil` = ?,`originalText` = ? WHERE `id` = ?"

      // Binding follows the SET list: positions 1 to 15 are the columns and 16 is the WHERE key. A
      // new column needs both a SET entry and a shifted WHERE index.
      protected override fun bind(statement: SQLiteStatement, entity: TranscriptLineEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.segmentId)
        statement.bindLong(3, entity.startAt)
        statement.bindLong(4, entity.endAt)
        statement.bindText(5, entity.text)
        // Each of the line's nullable text and number fields is bound with bindNull when absent,
        // so the column stores NULL rather than an empty string or 0.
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
        // speakerScore is widened from Float to double before binding, and lines narrows it back
        // with toFloat. Float to double to Float is an exact round trip, so 0.85f comes back as
        // 0.85f.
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
        // speakerManual is the line's only non-null boolean and is stored as 1 or 0.
        val _tmp: Int = if (entity.speakerManual) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        val _tmpVoiceInputJson: String? = entity.voiceInputJson
        if (_tmpVoiceInputJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpVoiceInputJson)
        }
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
        // This WHERE key equals the id written at position 1, so the line keeps its id.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction and returns the row id reported
   * by insertAndReturnId.
   */
  public override suspend fun insert(row: ImportRecordRow): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfImportRecordRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Updates the record whose id equals row.id. An unknown id is not an error and leaves the table
   * unchanged. The flows from observe and day emit again because import_records is a table they
   * watch.
   */
  public override suspend fun update(row: ImportRecordRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfImportRecordRow.handle(_connection, row)
  }

  /**
   * Writes one transcript line through the line update adapter. It has the same all-columns
   * overwrite, and an unknown id is again a silent no-op. The flows here do not watch
   * transcript_lines, so this write alone does not make them emit.
   */
  public override suspend fun line(row: TranscriptLineEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfTranscriptLineEntity.handle(_connection, row)
  }

  /**
   * Runs the inherited invalidate body inside a transaction opened on this database by
   * performInTransactionSuspending.
   */
  public override suspend fun invalidate(id: Long): Unit = performInTransactionSuspending(__db) {
      super@ImportRecordDao_Impl.invalidate(id)
    }

  /**
   * Lists every import record id. With no ORDER BY, the order is whatever SQLite returns, and an
   * empty table gives an empty list.
   */
  public override suspend fun ids(): List<Long> {
    val _sql: String = "SELECT id FROM import_records"
    // The flags ask for a read-only connection with no explicit transaction, since this is a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        // step() returns false once the rows run out, so the loop needs no row count.
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  /**
   * Finds memory items in one fixed category that belong to lines of the given import record, in
   * item id order. The match goes from item.lineId to transcript_lines.id, from line.segmentId to
   * segments.id, then from segments.importRecordId to the argument. An item whose lineId is NULL
   * never matches, because IN against NULL is not true.
   */
  public override suspend fun todos(id: Long): List<MemoryItemEntity> {
    val _sql: String =
        "SELECT * FROM memory_items WHERE category = '待办' AND lineId IN (SELECT l.id FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE s.importRecordId = ?) ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Each column is looked up by name once, before the loop. getColumnIndexOrThrow throws if
        // the result lacks a listed name, so a renamed column must change here and in
        // MemoryItemEntity together.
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
          // Nullable columns are tested with isNull first. SQLite's integer read returns 0 for
          // NULL, so without the test a missing eventId would turn into a real-looking id of 0.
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
          // lineId is nullable here even though the WHERE clause only lets through items whose
          // lineId matched a line. Every row this query returns therefore has a non-null lineId.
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
          // Flags are read as Long and count as true for any non-zero value, so a stored 2 reads
          // as true just as 1 does.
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
          // dismissedDoneLinesJson, reminderVersion and origin are read without an isNull test,
          // matching their non-null types in MemoryItemEntity.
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
          // Arguments are positional, so they must follow MemoryItemEntity's constructor order,
          // which here is the same as the order of the column lookups above.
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
   * Loads one import record by id, or returns null when no row matches.
   */
  public override suspend fun get(id: Long): ImportRecordRow? {
    val _sql: String = "SELECT * FROM import_records WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        val _result: ImportRecordRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // error and cardId are the only columns of an import record that can come back null. The
          // rest are read directly into non-null fields.
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          // ImportRecordRow takes its fourteen values by position, in the same order the adapters
          // bind them.
          _result =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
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
   * Finds the record made for a pending id, bound as text. Only the first matching row is mapped.
   * If several records share a pendingId, which one comes back depends on SQLite's scan order,
   * since the query has no ORDER BY.
   */
  public override suspend fun byPending(id: String): ImportRecordRow? {
    val _sql: String = "SELECT * FROM import_records WHERE pendingId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A text key is bound with bindText, unlike the Long ids elsewhere. An empty string is
        // matched like any other value.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        val _result: ImportRecordRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          _result =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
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
   * Emits every import record together with its segments, ordered by startAt and then id, so
   * records starting at the same moment keep a stable order. The whole block re-runs after any
   * change to segments or import_records. Edits to transcript_lines or memory_items alone do not
   * cause a new emission.
   */
  public override fun observe(): Flow<List<ImportRecordWithSegments>> {
    val _sql: String = "SELECT * FROM import_records ORDER BY startAt, id"
    // The true flag runs the block in a transaction, so both passes over the statement below see
    // the same rows.
    return createFlow(__db, true, arrayOf("segments", "import_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        // Keyed by import record id. Each value is the list that will sit inside that record's
        // ImportRecordWithSegments, so the segment fetch fills it in place.
        val _collectionSegments:
            LongSparseArray<MutableList<SegmentEntity>> = LongSparseArray<MutableList<SegmentEntity>>()
        // This first pass only collects ids. containsKey keeps one list per id even if an id
        // turned up twice.
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSegments.containsKey(_tmpKey)) {
            _collectionSegments.put(_tmpKey, mutableListOf())
          }
        }
        // reset() rewinds the statement so the second loop reads the same rows again from the
        // start. The bound parameters stay in place across a reset.
        _stmt.reset()
        // One IN query loads the segments of every collected id before any result object is built,
        // instead of running one query per record.
        __fetchRelationshipsegmentsAsappGarvimexDataSegmentEntity(_connection, _collectionSegments)
        val _result: MutableList<ImportRecordWithSegments> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportRecordWithSegments
          val _tmpRecord: ImportRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          _tmpRecord =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
          val _tmpSegmentsCollection: MutableList<SegmentEntity>
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfId)
          // checkNotNull holds because every id met in this pass was put in the map during the
          // first pass over the same rows. The list handed to the result is the map's own list
          // object.
          _tmpSegmentsCollection = checkNotNull(_collectionSegments[_key])
          _item = ImportRecordWithSegments(_tmpRecord,_tmpSegmentsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-record form of observe. It emits the record with its segments, or null when no record
   * has that id, and re-emits after any change to segments or import_records, including changes to
   * other records.
   */
  public override fun observe(id: Long): Flow<ImportRecordWithSegments?> {
    val _sql: String = "SELECT * FROM import_records WHERE id = ?"
    return createFlow(__db, true, arrayOf("segments", "import_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound once and survives the reset below, so the second pass re-reads the same
        // single record.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        val _collectionSegments:
            LongSparseArray<MutableList<SegmentEntity>> = LongSparseArray<MutableList<SegmentEntity>>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSegments.containsKey(_tmpKey)) {
            _collectionSegments.put(_tmpKey, mutableListOf())
          }
        }
        // The statement is rewound after collecting the id so the mapping step can read the row
        // again.
        _stmt.reset()
        __fetchRelationshipsegmentsAsappGarvimexDataSegmentEntity(_connection, _collectionSegments)
        val _result: ImportRecordWithSegments?
        if (_stmt.step()) {
          val _tmpRecord: ImportRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          _tmpRecord =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
          val _tmpSegmentsCollection: MutableList<SegmentEntity>
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfId)
          _tmpSegmentsCollection = checkNotNull(_collectionSegments[_key])
          _result = ImportRecordWithSegments(_tmpRecord,_tmpSegmentsCollection)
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
   * Emits records whose span overlaps the window from start to end. With start 1000 and end 2000,
   * a record spanning 1500–2500 is kept. One spanning 500–1000 is dropped because endAt > 1000
   * fails, and one spanning 2000–3000 is dropped because startAt < 2000 fails, so touching edges
   * do not count as overlap.
   */
  public override fun day(start: Long, end: Long): Flow<List<ImportRecordWithSegments>> {
    val _sql: String =
        "SELECT * FROM import_records WHERE startAt < ? AND endAt > ? ORDER BY startAt, id"
    return createFlow(__db, true, arrayOf("segments", "import_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows the SQL, not the parameter list: end goes to the first placeholder
        // (startAt < ?) and start to the second (endAt > ?).
        _stmt.bindLong(_argIndex, end)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        val _collectionSegments:
            LongSparseArray<MutableList<SegmentEntity>> = LongSparseArray<MutableList<SegmentEntity>>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSegments.containsKey(_tmpKey)) {
            _collectionSegments.put(_tmpKey, mutableListOf())
          }
        }
        _stmt.reset()
        // Segments are fetched only for records that passed the window filter. A segment inside
        // the window whose record lies outside it is not loaded.
        __fetchRelationshipsegmentsAsappGarvimexDataSegmentEntity(_connection, _collectionSegments)
        val _result: MutableList<ImportRecordWithSegments> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportRecordWithSegments
          val _tmpRecord: ImportRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          _tmpRecord =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
          val _tmpSegmentsCollection: MutableList<SegmentEntity>
          val _key: Long
          _key = _stmt.getLong(_columnIndexOfId)
          _tmpSegmentsCollection = checkNotNull(_collectionSegments[_key])
          _item = ImportRecordWithSegments(_tmpRecord,_tmpSegmentsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns records with ingestComplete and summaryRequested both set, in id order. The query
   * compares each flag with = 1, which matches the 1 that the adapters write for true.
   */
  public override suspend fun pending(): List<ImportRecordRow> {
    val _sql: String =
        "SELECT * FROM import_records WHERE ingestComplete = 1 AND summaryRequested = 1 ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfByChannel: Int = getColumnIndexOrThrow(_stmt, "byChannel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
        val _columnIndexOfIngestComplete: Int = getColumnIndexOrThrow(_stmt, "ingestComplete")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfSummaryRequested: Int = getColumnIndexOrThrow(_stmt, "summaryRequested")
        val _columnIndexOfSpeakersReady: Int = getColumnIndexOrThrow(_stmt, "speakersReady")
        val _result: MutableList<ImportRecordRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpByChannel: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfByChannel).toInt()
          _tmpByChannel = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpCardId: Long?
          if (_stmt.isNull(_columnIndexOfCardId)) {
            _tmpCardId = null
          } else {
            _tmpCardId = _stmt.getLong(_columnIndexOfCardId)
          }
          val _tmpIngestComplete: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIngestComplete).toInt()
          _tmpIngestComplete = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpSummaryRequested: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSummaryRequested).toInt()
          _tmpSummaryRequested = _tmp_2 != 0
          val _tmpSpeakersReady: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfSpeakersReady).toInt()
          _tmpSpeakersReady = _tmp_3 != 0
          _item =
              ImportRecordRow(_tmpId,_tmpPendingId,_tmpFileName,_tmpKind,_tmpStartAt,_tmpEndAt,_tmpByChannel,_tmpStatus,_tmpError,_tmpCardId,_tmpIngestComplete,_tmpRevision,_tmpSummaryRequested,_tmpSpeakersReady)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads one record's segments ordered by start time, then importChannel, then id. In SQLite
   * ascending order, a NULL importChannel sorts before any number. Unlike the flows, this reads
   * segments directly rather than through the relationship helper.
   */
  public override suspend fun segments(id: Long): List<SegmentEntity> {
    val _sql: String =
        "SELECT * FROM segments WHERE importRecordId = ? ORDER BY startAt, importChannel, id"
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
          // attempts is stored as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits.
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
          // separateSpeakers keeps three states: NULL stays null, 0 becomes false, and any other
          // value becomes true.
          val _tmpSeparateSpeakers: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
          }
          _tmpSeparateSpeakers = if (_tmp_1 == null) null else _tmp_1 != 0
          val _tmpImportRecordId: Long?
          if (_stmt.isNull(_columnIndexOfImportRecordId)) {
            _tmpImportRecordId = null
          } else {
            _tmpImportRecordId = _stmt.getLong(_columnIndexOfImportRecordId)
          }
          // importChannel and speakerCount are nullable Ints. A NULL stays null rather than
          // becoming 0, so a segment with no channel is not confused with channel 0.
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
   * Returns every transcript line of one import record, reached through its segments. Lines are
   * ordered by line start, then the segment's importChannel, then line id, so lines from separate
   * channels interleave by time. Lines starting at 100 on channel 1, 100 on channel 0 and 90 on
   * channel 1 come back as 90/ch1, 100/ch0, 100/ch1.
   */
  public override suspend fun lines(id: Long): List<TranscriptLineEntity> {
    val _sql: String =
        "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE s.importRecordId = ? ORDER BY l.startAt, s.importChannel, l.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // SELECT l.* returns only line columns, so looking up id, startAt and endAt by name cannot
        // pick up the segment table's columns of the same names.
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
            // The stored REAL is read back as a double and narrowed to Float, undoing the
            // bindDouble in the line update adapter.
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
   * For each memory item with no eventId whose line belongs to this import record, copies the
   * eventId of that transcript line. It applies to items of any category. If the line's own
   * eventId is NULL, the item stays NULL and a later call can fill it. Items that already have an
   * eventId are never overwritten.
   */
  public override suspend fun attachTodoEvents(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String =
        "UPDATE memory_items SET eventId = (SELECT eventId FROM transcript_lines WHERE id = memory_items.lineId) WHERE eventId IS NULL AND lineId IN (SELECT l.id FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE s.importRecordId = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step() runs the UPDATE. It yields no rows, so nothing is read back.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one row from skill_cards by id. An id with no row deletes nothing and does not throw.
   */
  public override suspend fun deleteCard(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM skill_cards WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the import_records row with this id. The statement itself touches only import_records.
   * Flows from observe and day re-run, because that table is among the ones they watch.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM import_records WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends to each list in the map the segments whose importRecordId equals that list's key,
   * using one IN query per call. An empty map returns at once without touching the database. Lists
   * already holding entries keep them and get the new segments appended after.
   */
  private
      fun __fetchRelationshipsegmentsAsappGarvimexDataSegmentEntity(_connection: SQLiteConnection,
      _map: LongSparseArray<MutableList<SegmentEntity>>) {
    if (_map.isEmpty()) {
      return
    }
    // More than 999 keys would overflow the IN list's bound parameters.
    // recursiveFetchLongSparseArray splits the map into batches of at most 999 and calls back here
    // for each. For example, 2500 ids become batches of 999, 999 and 502, all filling the same
    // list objects.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipsegmentsAsappGarvimexDataSegmentEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column list is spelled out so that the fixed positions 0 to 21 below match it. Adding a
    // column means changing both places.
    _stringBuilder.append("SELECT `id`,`startAt`,`endAt`,`sourceId`,`path`,`sizeBytes`,`status`,`attempts`,`nextRetryAt`,`error`,`completedAt`,`logId`,`sentMillis`,`voiceprintProcessedAt`,`playbackMillis`,`firstFailedAt`,`asrSource`,`redoPending`,`separateSpeakers`,`importRecordId`,`importChannel`,`speakerCount` FROM `segments` WHERE `importRecordId` IN (")
    val _inputSize: Int = _map.size()
    // appendPlaceholders writes one ? per key separated by commas, so three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in the map's key order, one per placeholder, starting at 1.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Only this column is looked up by name. If it is absent, the early return leaves every list
      // as the first pass made it, empty, and finally still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "importRecordId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Positions come straight from the SELECT list above instead of from name lookups, since
      // this query names its columns.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfStartAt: Int = 1
      val _columnIndexOfEndAt: Int = 2
      val _columnIndexOfSourceId: Int = 3
      val _columnIndexOfPath: Int = 4
      val _columnIndexOfSizeBytes: Int = 5
      val _columnIndexOfStatus: Int = 6
      val _columnIndexOfAttempts: Int = 7
      val _columnIndexOfNextRetryAt: Int = 8
      val _columnIndexOfError: Int = 9
      val _columnIndexOfCompletedAt: Int = 10
      val _columnIndexOfLogId: Int = 11
      val _columnIndexOfSentMillis: Int = 12
      val _columnIndexOfVoiceprintProcessedAt: Int = 13
      val _columnIndexOfPlaybackMillis: Int = 14
      val _columnIndexOfFirstFailedAt: Int = 15
      val _columnIndexOfAsrSource: Int = 16
      val _columnIndexOfRedoPending: Int = 17
      val _columnIndexOfSeparateSpeakers: Int = 18
      val _columnIndexOfImportRecordId: Int = 19
      val _columnIndexOfImportChannel: Int = 20
      val _columnIndexOfSpeakerCount: Int = 21
      // Rows arrive without ORDER BY, so segments in each list follow SQLite's return order,
      // unlike segments(), which sorts them.
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_itemKeyIndex)
        }
        // A segment whose importRecordId is NULL has no owner in the map and is skipped.
        if (_tmpKey != null) {
          val _tmpRelation: MutableList<SegmentEntity>? = _map[_tmpKey]
          // This check skips keys missing from the map. Because the IN list binds exactly the
          // map's keys, every non-null key read here is one of them.
          if (_tmpRelation != null) {
            val _item_1: SegmentEntity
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
            // The same three-state rule as in segments(): NULL stays null, 0 is false, and
            // anything else is true.
            _tmpSeparateSpeakers = if (_tmp_1 == null) null else _tmp_1 != 0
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
            _item_1 =
                SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
            // Appends into the very list object that the flow queries later place in
            // ImportRecordWithSegments, so no copy-back step is needed after the fetch.
            _tmpRelation.add(_item_1)
          }
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports no type converter classes. Every conversion in this class, such as booleans to 1 or 0
   * and Float to double, is written inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
