/*
 * Implements the voiceprint data access on a Room database: people, voice samples with their
 * vectors, per-segment exclusions, speaker labels on transcript lines, and the per-segment flag
 * that records when voiceprint processing ran. One-shot reads run through performSuspending as
 * read-only and outside a transaction, while each write runs as one writable transaction. The
 * observe methods return Flows that run their query again whenever Room reports a change in the
 * tables they name. Every query prepares a statement, binds its arguments by 1-based index, steps
 * through the rows, maps columns into entities and closes the statement in a finally block. A
 * processing pass can read pending segments, write labels with identity or result, then call
 * processed; invalidate and invalidateSegments make segments pending again.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Each query gets its connection from db, and db is also the source of table-change notifications
 * for the Flow methods. Nothing else is stored per call: each method prepares and closes its own
 * statement, so calls do not share statement state.
 */
class VoiceprintDao_Impl(
  private val db: RoomDatabase,
) : VoiceprintDao() {
  /**
   * Built once per DAO and reused by insertPerson. Its column list and bind order must stay in
   * step with the three positional parameters in the query.
   */
  private val insertAdapterOfVoiceprintPersonEntity: EntityInsertAdapter<VoiceprintPersonEntity> =
      object : EntityInsertAdapter<VoiceprintPersonEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a new rowid. Any other id is
    // inserted as given. OR ABORT makes a constraint violation, such as a duplicate id, throw
    // instead of replacing the existing row. Example: id 0 gives a new row, while id 5 on an
    // existing row 5 throws.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `voiceprint_people` (`id`,`name`,`createdAt`) VALUES (nullif(?, 0),?,?)"

    // Parameter indexes 1 to 3 follow the order of the column list: id, name, createdAt.
    // Reordering either one alone would write values into the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: VoiceprintPersonEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.createdAt)
    }
  }

  /**
   * Used by saveSample. It follows the same id rule as people, where 0 means a new id, so a sample
   * built with id 0 gets its id from SQLite, returned by insertAndReturnId.
   */
  private val insertAdapterOfVoiceprintSampleEntity: EntityInsertAdapter<VoiceprintSampleEntity> =
      object : EntityInsertAdapter<VoiceprintSampleEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `voiceprint_samples` (`id`,`source`,`sourceLineId`,`segmentId`,`groupKey`,`vector`,`durationMillis`,`createdAt`,`personId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

    // The nine parameters follow the column list order. sourceLineId, segmentId and groupKey are
    // nullable in the entity and are bound as SQL NULL when absent. Binding them as a number or
    // text would need a value that the entity does not have.
    protected override fun bind(statement: SQLiteStatement, entity: VoiceprintSampleEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.source)
      val _tmpSourceLineId: Long? = entity.sourceLineId
      if (_tmpSourceLineId == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpSourceLineId)
      }
      val _tmpSegmentId: Long? = entity.segmentId
      if (_tmpSegmentId == null) {
        statement.bindNull(4)
      } else {
        statement.bindLong(4, _tmpSegmentId)
      }
      val _tmpGroupKey: String? = entity.groupKey
      if (_tmpGroupKey == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpGroupKey)
      }
      // The vector is stored as an opaque blob. allSamples and the other sample reads return the
      // bytes as they come from the database, without interpreting them.
      statement.bindBlob(6, entity.vector)
      statement.bindLong(7, entity.durationMillis)
      statement.bindLong(8, entity.createdAt)
      statement.bindLong(9, entity.personId)
    }
  }

  /**
   * OR IGNORE means an insert that would break a constraint, for example a uniqueness rule on the
   * table, is dropped silently and does not throw. Calling exclude twice with the same row
   * therefore does not fail. The exclusion id is not used anywhere here, so the entity's
   * segmentId, groupKey and createdAt are the only columns written.
   */
  private val insertAdapterOfVoiceprintExclusionEntity:
      EntityInsertAdapter<VoiceprintExclusionEntity> =
      object : EntityInsertAdapter<VoiceprintExclusionEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `voiceprint_exclusions` (`segmentId`,`groupKey`,`createdAt`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: VoiceprintExclusionEntity) {
      statement.bindLong(1, entity.segmentId)
      statement.bindText(2, entity.groupKey)
      statement.bindLong(3, entity.createdAt)
    }
  }

  /**
   * Runs as a writable transaction and returns the rowid that SQLite assigned or accepted. With id
   * 0 this is the new id that callers need in order to link samples to the person.
   */
  public override suspend fun insertPerson(row: VoiceprintPersonEntity): Long = performSuspending(
      db, false, true) { _connection ->
    insertAdapterOfVoiceprintPersonEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Returns the sample's rowid. A constraint failure aborts the insert and the error reaches the
   * caller, because the adapter uses OR ABORT.
   */
  public override suspend fun saveSample(sample: VoiceprintSampleEntity): Long =
      performSuspending(db, false, true) { _connection ->
    insertAdapterOfVoiceprintSampleEntity.insertAndReturnId(_connection, sample)
  }

  /**
   * Returns Unit whether or not the row was actually inserted. An ignored duplicate is not
   * reported to the caller.
   */
  public override suspend fun exclude(row: VoiceprintExclusionEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfVoiceprintExclusionEntity.insert(_connection, row)
  }

  /**
   * The Flow is not transactional and re-queries whenever voiceprint_people changes, so renames,
   * inserts and deletes made through this DAO all cause a new list to be emitted, sorted by
   * ascending id.
   */
  public override fun observePeople(): Flow<List<VoiceprintPersonEntity>> {
    val _sql: String = "SELECT * FROM voiceprint_people ORDER BY id"
    return createFlow(db, false, arrayOf("voiceprint_people")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once per run, before stepping, so the mapping does
        // not depend on the table's column order. A missing column throws here, before any rows
        // are read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VoiceprintPersonEntity> = mutableListOf()
        // Each step() advances to the next row and returns false after the last one. An empty
        // table therefore produces an empty list, not null.
        while (_stmt.step()) {
          val _item: VoiceprintPersonEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = VoiceprintPersonEntity(_tmpId,_tmpName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a
        // read throws partway through the loop.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observePeople, run once as a read-only operation. Use this for a
   * snapshot and observePeople for a list that keeps updating.
   */
  public override suspend fun people(): List<VoiceprintPersonEntity> {
    val _sql: String = "SELECT * FROM voiceprint_people ORDER BY id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<VoiceprintPersonEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintPersonEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = VoiceprintPersonEntity(_tmpId,_tmpName,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one entry per sample, pairing the sample id with a source id. Samples whose source is
   * 'enroll' get the fixed value 'mic'. All other samples take sourceId from the segment named by
   * their segmentId. The query has no ORDER BY, so callers should not rely on row order.
   */
  public override suspend fun sampleInputs(): List<VoiceprintSampleInput> {
    val _sql: String =
        "SELECT v.id AS sampleId, CASE WHEN v.source = 'enroll' THEN 'mic' ELSE s.sourceId END AS sourceId FROM voiceprint_samples v LEFT JOIN segments s ON s.id = v.segmentId"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<VoiceprintSampleInput> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleInput
          val _tmpSampleId: Long
          // The result columns are read by position, where 0 is sampleId and 1 is sourceId, and
          // not looked up by name. This follows the fixed order of the SELECT list, so reordering
          // that list requires changing these indexes.
          _tmpSampleId = _stmt.getLong(0)
          // sourceId is null when the sample is not 'enroll' and the LEFT JOIN finds no segment,
          // because segmentId is NULL or points to a missing segment. Example: a sample with
          // source 'auto' and segmentId NULL yields (id, null), while one with source 'enroll'
          // always yields (id, "mic").
          val _tmpSourceId: String?
          if (_stmt.isNull(1)) {
            _tmpSourceId = null
          } else {
            _tmpSourceId = _stmt.getText(1)
          }
          _item = VoiceprintSampleInput(_tmpSampleId,_tmpSourceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every sample regardless of personId, in ascending id order. It maps the same
   * nine columns as the sample adapter writes.
   */
  public override suspend fun allSamples(): List<VoiceprintSampleEntity> {
    val _sql: String = "SELECT * FROM voiceprint_samples ORDER BY id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _result: MutableList<VoiceprintSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // The three nullable sample columns are checked with isNull before reading. Reading a
          // NULL with getLong would give a number, not null, so this check keeps missing values
          // distinct from 0.
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          // vector, durationMillis, createdAt and personId are read without null checks. The
          // entity declares them non-null, so these columns are expected to always hold a value.
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _item =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow version of allSamples that re-emits on any change to voiceprint_samples, including
   * changes to rows of any person.
   */
  public override fun observeAllSamples(): Flow<List<VoiceprintSampleEntity>> {
    val _sql: String = "SELECT * FROM voiceprint_samples ORDER BY id"
    return createFlow(db, false, arrayOf("voiceprint_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _result: MutableList<VoiceprintSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _item =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects only samples whose personId is 0, keeping that group apart from the per-person samples
   * that observePersonSamples selects by a nonzero id. clearSamples removes exactly this group.
   */
  public override suspend fun samples(): List<VoiceprintSampleEntity> {
    val _sql: String = "SELECT * FROM voiceprint_samples WHERE personId = 0 ORDER BY id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _result: MutableList<VoiceprintSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _item =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow over the same personId 0 set as samples(). It watches the whole voiceprint_samples table,
   * so a change to another person's samples also triggers a re-query, which returns the same list.
   */
  public override fun observeSamples(): Flow<List<VoiceprintSampleEntity>> {
    val _sql: String = "SELECT * FROM voiceprint_samples WHERE personId = 0 ORDER BY id"
    return createFlow(db, false, arrayOf("voiceprint_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _result: MutableList<VoiceprintSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _item =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the group keys excluded for one segment, in no guaranteed order. A segment with no
   * exclusions gives an empty list. exclude adds rows, while unexclude and clearExclusions remove
   * them.
   */
  public override suspend fun exclusions(segmentId: Long): List<String> {
    val _sql: String = "SELECT groupKey FROM voiceprint_exclusions WHERE segmentId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based, so the single segmentId argument goes at index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, segmentId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one transcript line by id and returns null when no row matches. Only the first step()
   * is used, since an id selects at most one row.
   */
  public override suspend fun line(id: Long): TranscriptLineEntity? {
    val _sql: String = "SELECT * FROM transcript_lines WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        // With the mapping inside the if, a missing id leaves all field reads unexecuted and goes
        // straight to the null branch.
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
          // SQLite stores the score as a REAL, which is read here as a double and narrowed to
          // Float. identity and result write it by widening a Float, so a stored value reads back
          // as the same Float.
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
          // speakerManual is stored as an integer. Any nonzero value reads as true, and 0 reads as
          // false.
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
          // Returned when step() finds no row, which is the only case where line() gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the samples of one person, newest first, each with context taken from the transcript
   * line it came from. The Flow watches all three joined tables, so editing a line's text or a
   * segment's path also makes it emit again.
   */
  public override fun observePersonSamples(id: Long): Flow<List<VoiceprintSampleRow>> {
    // The segment is reached through the line (l.segmentId) and not through the sample's own
    // segmentId. A sample with no sourceLineId therefore gets NULL text, lineStart and segmentPath
    // even when its segmentId is set. The aliases keep these three columns from clashing with
    // names from v.*. Ties on createdAt are broken by higher id first.
    val _sql: String =
        "SELECT v.*, l.text AS text, l.startAt AS lineStart, s.path AS segmentPath FROM voiceprint_samples v LEFT JOIN transcript_lines l ON l.id = v.sourceLineId LEFT JOIN segments s ON s.id = l.segmentId WHERE v.personId = ? ORDER BY v.createdAt DESC, v.id DESC"
    // The table list has to cover every table in the query. Otherwise, a change to a joined table
    // would not make the Flow emit again.
    return createFlow(db, false, arrayOf("voiceprint_samples", "transcript_lines", "segments")) {
        _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLineStart: Int = getColumnIndexOrThrow(_stmt, "lineStart")
        val _columnIndexOfSegmentPath: Int = getColumnIndexOrThrow(_stmt, "segmentPath")
        val _result: MutableList<VoiceprintSampleRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: VoiceprintSampleRow
          // The joined columns are all nullable, because either LEFT JOIN can miss: no matching
          // line, or a line whose segment is gone.
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpLineStart: Long?
          if (_stmt.isNull(_columnIndexOfLineStart)) {
            _tmpLineStart = null
          } else {
            _tmpLineStart = _stmt.getLong(_columnIndexOfLineStart)
          }
          val _tmpSegmentPath: String?
          if (_stmt.isNull(_columnIndexOfSegmentPath)) {
            _tmpSegmentPath = null
          } else {
            _tmpSegmentPath = _stmt.getText(_columnIndexOfSegmentPath)
          }
          // The sample entity is built from the v.* columns only, just as in allSamples, so
          // VoiceprintSampleRow holds the full sample plus the three joined values.
          val _tmpEntity: VoiceprintSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _tmpEntity =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
          _item =
              VoiceprintSampleRow(_tmpEntity,_tmpText,_tmpLineStart,_tmpSegmentPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the sample with this id, or null when no row matches. The row is read no matter which
   * person it belongs to.
   */
  public override suspend fun sample(id: Long): VoiceprintSampleEntity? {
    val _sql: String = "SELECT * FROM voiceprint_samples WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfGroupKey: Int = getColumnIndexOrThrow(_stmt, "groupKey")
        val _columnIndexOfVector: Int = getColumnIndexOrThrow(_stmt, "vector")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _result: VoiceprintSampleEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSegmentId: Long?
          if (_stmt.isNull(_columnIndexOfSegmentId)) {
            _tmpSegmentId = null
          } else {
            _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          }
          val _tmpGroupKey: String?
          if (_stmt.isNull(_columnIndexOfGroupKey)) {
            _tmpGroupKey = null
          } else {
            _tmpGroupKey = _stmt.getText(_columnIndexOfGroupKey)
          }
          val _tmpVector: ByteArray
          _tmpVector = _stmt.getBlob(_columnIndexOfVector)
          val _tmpDurationMillis: Long
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPersonId: Long
          _tmpPersonId = _stmt.getLong(_columnIndexOfPersonId)
          _result =
              VoiceprintSampleEntity(_tmpId,_tmpSource,_tmpSourceLineId,_tmpSegmentId,_tmpGroupKey,_tmpVector,_tmpDurationMillis,_tmpCreatedAt,_tmpPersonId)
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
   * Returns at most the 100 most recent lines attributed to a person, by startAt and then id, both
   * descending. Lines with a non-null voiceInputJson are left out, the same set of lines that
   * renameResults and clearPersonResults change.
   */
  public override fun observePersonLines(id: Long): Flow<List<TranscriptLineEntity>> {
    val _sql: String =
        "SELECT * FROM transcript_lines WHERE speakerPersonId = ? AND voiceInputJson IS NULL ORDER BY startAt DESC, id DESC LIMIT 100"
    return createFlow(db, false, arrayOf("transcript_lines")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
   * Here id is a segment id. The result is every line of that segment in playback order, by
   * startAt and then id for lines that start at the same time.
   */
  public override suspend fun lines(id: Long): List<TranscriptLineEntity> {
    val _sql: String = "SELECT * FROM transcript_lines WHERE segmentId = ? ORDER BY startAt, id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
   * Lists segments that are still waiting for voiceprint processing, oldest first by startAt and
   * then id. processed() takes a segment out of this list by stamping it. invalidate and
   * invalidateSegments put segments back by clearing the stamp.
   */
  public override suspend fun pending(): List<SegmentEntity> {
    // A segment qualifies only if all four conditions hold. Its sourceId is not 'voice-input', its
    // status is exactly 'Done', and separateSpeakers is NULL or 1. The fourth condition is that
    // voiceprintProcessedAt is NULL. Example: a Done segment with separateSpeakers 0 never
    // appears, even after invalidate clears its stamp.
    val _sql: String =
        "SELECT * FROM segments WHERE sourceId != 'voice-input' AND status = 'Done' AND (separateSpeakers IS NULL OR separateSpeakers = 1) AND voiceprintProcessedAt IS NULL ORDER BY startAt, id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          // The count is stored as a 64-bit integer and narrowed with toInt(), so a value outside
          // the Int range would wrap and not raise an error.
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
          // Non-null boolean: any nonzero stored value reads as true.
          val _tmpRedoPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
          _tmpRedoPending = _tmp != 0
          // separateSpeakers keeps three states. NULL stays null, 0 becomes false and any other
          // value becomes true. pending() treats NULL like 1.
          val _tmpSeparateSpeakers: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSeparateSpeakers)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSeparateSpeakers).toInt()
          }
          // let runs only for a non-null value, so null passes through unchanged. Example: 0 gives
          // false, 1 gives true and NULL gives null.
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
   * Like pending() but without the separateSpeakers and voiceprintProcessedAt filters and without
   * ordering. It returns every finished segment that did not come from 'voice-input', whether or
   * not it was already processed.
   */
  public override suspend fun doneSegments(): List<SegmentEntity> {
    val _sql: String =
        "SELECT * FROM segments WHERE sourceId != 'voice-input' AND status = 'Done'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Changes only the stored person name. Labels already copied onto transcript lines are updated
   * separately by renameResults.
   */
  public override suspend fun renamePerson(id: Long, name: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE voiceprint_people SET name = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // A single step() runs the UPDATE. An id that matches no row changes nothing and raises no
      // error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * This statement touches only voiceprint_people. Samples and line labels that use the same id
   * are handled by clearPersonSamples and clearPersonResults.
   */
  public override suspend fun deletePerson(id: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM voiceprint_people WHERE id = ?"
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
   * Deletes every sample of the given person id. Called with 0, it removes the same set as
   * clearSamples.
   */
  public override suspend fun clearPersonSamples(id: Long): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM voiceprint_samples WHERE personId = ?"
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
   * Copies a new name onto the person's lines, skipping lines with a non-null voiceInputJson.
   * speakerPersonId, score and manual flag stay as they are.
   */
  public override suspend fun renameResults(id: Long, name: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String =
        "UPDATE transcript_lines SET speakerName = ? WHERE speakerPersonId = ? AND voiceInputJson IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fully detaches the person from the lines: name, score and person id become NULL and
   * speakerManual is reset to 0, again only where voiceInputJson IS NULL. Lines labelled manually
   * for this person are cleared too.
   */
  public override suspend fun clearPersonResults(id: Long): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String =
        "UPDATE transcript_lines SET speakerName = NULL, speakerScore = NULL, speakerPersonId = NULL, speakerManual = 0 WHERE speakerPersonId = ? AND voiceInputJson IS NULL"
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
   * Writes one speaker identity (name, score, person id and manual flag) onto a set of lines in a
   * single UPDATE. name, score and personId may be null, and each null is written as SQL NULL.
   */
  public override suspend fun identity(
    ids: List<Long>,
    personId: Long?,
    name: String?,
    score: Float?,
    manual: Boolean,
  ) {
    // The SQL is built for each call, because the IN list needs one placeholder per id. That means
    // the statement text changes with ids.size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE transcript_lines SET speakerName = ?, speakerScore = ?, speakerPersonId = ?, speakerManual = ? WHERE voiceInputJson IS NULL AND id IN (")
    val _inputSize: Int = ids.size
    // Appends one comma-separated ? per id. Example: ids [10, 11] gives "id IN (?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    // A manual assignment always applies; an automatic one leaves manually labelled lines alone.
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    // The last ? is the manual flag bound a second time. With 1, the condition is true for every
    // listed line. With 0, a line also needs speakerManual = 0 and either a person id, no name or
    // the '我' name. Example: a non-manual line with some other name and no person id is skipped by
    // an automatic call.
    _stringBuilder.append(" = 1 OR (speakerManual = 0 AND (speakerPersonId IS NOT NULL OR speakerName IS NULL OR speakerName = '我')))")
    val _sql: String = _stringBuilder.toString()
    // The whole update runs in one write transaction, so either all the matching lines change or
    // none do.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters 1 to 4 follow the SET clause order: speakerName, speakerScore,
        // speakerPersonId, speakerManual.
        if (name == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, name)
        }
        _argIndex = 2
        if (score == null) {
          _stmt.bindNull(_argIndex)
        } else {
          // Widening the Float to Double keeps the exact float value. Example: 0.8f is stored as
          // 0.800000011920929, which line() reads back as 0.8f.
          _stmt.bindDouble(_argIndex, score.toDouble())
        }
        _argIndex = 3
        if (personId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, personId)
        }
        _argIndex = 4
        // The manual flag is stored in speakerManual as 1 or 0, so later automatic calls to
        // identity, relabel and clearResults can recognize manual lines.
        val _tmp: Long = if (manual) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        // The ids take parameters 5 through 4 + n, in list order.
        _argIndex = 5
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The guard parameter comes right after the ids. Example: with three ids they fill 5 to 7,
        // so the guard goes at 8. With no ids, the guard goes at 5.
        _argIndex = 5 + _inputSize
        val _tmp_1: Long = if (manual) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp_1)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every sample with this segment id and group key. Samples whose groupKey is NULL never
   * match, because NULL = ? is never true.
   */
  public override suspend fun removeSample(segmentId: Long, key: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM voiceprint_samples WHERE segmentId = ? AND groupKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, segmentId)
      _argIndex = 2
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps only the 40 newest samples whose source is 'auto', ordered by createdAt and then id,
   * both descending, and deletes the older ones. Samples from any other source are not touched,
   * and personId plays no part. Example: with 45 auto samples, the 5 oldest are deleted. With 40
   * or fewer, nothing changes.
   */
  public override suspend fun trimAutoSamples(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String =
        "DELETE FROM voiceprint_samples WHERE source = 'auto' AND id NOT IN (SELECT id FROM voiceprint_samples WHERE source = 'auto' ORDER BY createdAt DESC, id DESC LIMIT 40)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The subquery is evaluated within the same statement, so the set of kept rows is fixed
      // before any row is deleted.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only samples with personId 0. The samples of each person are left in place.
   */
  public override suspend fun clearSamples(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM voiceprint_samples WHERE personId = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Undoes exclude for one segment and group key. A pair with no exclusion row deletes nothing.
   */
  public override suspend fun unexclude(segmentId: Long, key: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM voiceprint_exclusions WHERE segmentId = ? AND groupKey = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, segmentId)
      _argIndex = 2
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every exclusion for all segments at once.
   */
  public override suspend fun clearExclusions(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM voiceprint_exclusions"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes a single sample by id, whatever its person or source.
   */
  public override suspend fun deleteSample(id: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM voiceprint_samples WHERE id = ?"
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
   * Writes a score onto the given lines and sets a name only where the line has no name yet or has
   * the '我' name. speakerPersonId and speakerManual are not changed, and unlike identity this
   * method has no guard for manual lines.
   */
  public override suspend fun result(
    ids: List<Long>,
    name: String?,
    score: Float?,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The CASE keeps any other existing name. Example: with name X, a line named '我' or with no
    // name becomes X, while a line with another name keeps it. speakerScore is always overwritten,
    // even with NULL when score is null.
    _stringBuilder.append("UPDATE transcript_lines SET speakerName = CASE WHEN speakerName IS NULL OR speakerName = '我' THEN ? ELSE speakerName END, speakerScore = ? WHERE voiceInputJson IS NULL AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (name == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, name)
        }
        _argIndex = 2
        if (score == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindDouble(_argIndex, score.toDouble())
        }
        // Parameters 1 and 2 are the name and score, so the ids fill 3 through 2 + n in list
        // order.
        _argIndex = 3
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
   * Stamps a segment with a processing time, which removes it from pending(). A segment id that
   * does not exist changes nothing.
   */
  public override suspend fun processed(id: Long, at: Long): Unit = performSuspending(db, false,
      true) { _connection ->
    val _sql: String = "UPDATE segments SET voiceprintProcessedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the processing stamp on every segment that doesn't come from 'voice-input' and has
   * status 'Done'. Those segments then qualify for pending() again, if their separateSpeakers
   * value also allows it.
   */
  public override suspend fun invalidate(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE segments SET voiceprintProcessedAt = NULL WHERE sourceId != 'voice-input' AND status = 'Done'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the stamp for the given segment ids only, with no status or source filter. A segment
   * reappears in pending() only if it also meets pending's other conditions.
   */
  public override suspend fun invalidateSegments(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE segments SET voiceprintProcessedAt = NULL WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
   * Recomputes the '我' label from stored scores. A score at or above sure gives '我' and a lower
   * score gives NULL. Only non-manual lines that have a score are changed, and only if they
   * currently have no name or the '我' name. Lines with a non-null voiceInputJson are also left
   * alone.
   */
  public override suspend fun relabel(sure: Float): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String =
        "UPDATE transcript_lines SET speakerName = CASE WHEN speakerScore >= ? THEN '我' ELSE NULL END WHERE voiceInputJson IS NULL AND speakerManual = 0 AND speakerScore IS NOT NULL AND (speakerName IS NULL OR speakerName = '我')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // sure is widened the same way as stored scores. Example: with sure 0.7f, a line stored from
      // 0.7f compares as equal and becomes '我', a score of 0.75 also becomes '我', and 0.6 becomes
      // NULL.
      _stmt.bindDouble(_argIndex, sure.toDouble())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets automatic labels. The score and person id are cleared and speakerManual is set to 0.
   * The name is cleared only when it is '我', and any other name is kept.
   */
  public override suspend fun clearResults(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "UPDATE transcript_lines SET speakerName = CASE WHEN speakerName = '我' THEN NULL ELSE speakerName END, speakerScore = NULL, speakerPersonId = NULL, speakerManual = 0 WHERE voiceInputJson IS NULL AND (speakerPersonId = 0 OR speakerName = '我' OR (speakerPersonId IS NULL AND speakerManual = 0))"
    // A line qualifies if its person id is 0, if it has the '我' name, or if it has no person id
    // and is not manual. Example: a manual line with '我' and no person id is still cleared. A line
    // of person 5 named something else is left alone.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room looks up the companion when creating the DAO to learn which type converters it needs.
   */
  public companion object {
    /**
     * Empty, because every column here is read and bound directly as a SQLite long, double, text
     * or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
