/*
 * Implements EnvSoundDao on a Room database, covering the env_sounds table, a read-only view of
 * memory_events and status resets on segments. Writes go through performSuspending as
 * non-read-only calls inside a transaction, and reads go through read-only calls. The two Flow
 * methods re-run their query whenever Room reports a change to the table they name, and each run
 * closes its statement before it emits. The only state shared between calls is the insert adapter
 * built in init, which binds all fourteen env_sounds columns in the order its INSERT text lists
 * them.
 */
package app.garvimex.envsound

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.garvimex.`data`.MemoryEventEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class EnvSoundDao_Impl(
  __db: RoomDatabase,
) : EnvSoundDao {
  /**
   * Every method borrows a connection from this database only for the length of its lambda, and no
   * statement is kept between calls.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every insert call, so the column list and the bind indices
   * below must be kept in step with each other.
   */
  private val __insertAdapterOfEnvSoundRow: EntityInsertAdapter<EnvSoundRow>
  init {
    this.__db = __db
    this.__insertAdapterOfEnvSoundRow = object : EntityInsertAdapter<EnvSoundRow>() {
      // With OR IGNORE, a row that would break a uniqueness or primary-key constraint is dropped
      // without an error. Inserting again for the same key therefore keeps the stored row and does
      // not replace it.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `env_sounds` (`segmentId`,`startAt`,`endAt`,`path`,`verdict`,`reason`,`tags`,`sounds`,`scores`,`skipped`,`markMedia`,`restored`,`reportedWrong`,`elapsedMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each placeholder index must match the column's position in createQuery. Swapping two Long
      // columns, such as startAt and endAt, would still bind without error but would store the
      // values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: EnvSoundRow) {
        statement.bindLong(1, entity.segmentId)
        statement.bindLong(2, entity.startAt)
        statement.bindLong(3, entity.endAt)
        statement.bindText(4, entity.path)
        statement.bindText(5, entity.verdict)
        // reason is the only nullable column in this row, so a null value is bound as SQL NULL
        // instead of being passed to bindText.
        val _tmpReason: String? = entity.reason
        if (_tmpReason == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpReason)
        }
        statement.bindText(7, entity.tags)
        statement.bindText(8, entity.sounds)
        statement.bindText(9, entity.scores)
        // Booleans are stored as 1 or 0. The readers treat any nonzero value as true, so a stored
        // 1 reads back as true and a stored 0 as false.
        statement.bindLong(10, if (entity.skipped) 1L else 0L)
        statement.bindLong(11, if (entity.markMedia) 1L else 0L)
        statement.bindLong(12, if (entity.restored) 1L else 0L)
        statement.bindLong(13, if (entity.reportedWrong) 1L else 0L)
        statement.bindLong(14, entity.elapsedMs)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. The constraint handling of the adapter means the call
   * returns normally even when the row is ignored.
   */
  public override suspend fun insert(row: EnvSoundRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfEnvSoundRow.insert(_connection, row)
  }

  /**
   * Looks up one row by segmentId. It reads at most the first result row and returns null when
   * nothing matches.
   */
  public override suspend fun `get`(id: Long): EnvSoundRow? {
    val _sql: String = "SELECT * FROM env_sounds WHERE segmentId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name, so the column order that SELECT * produces does
        // not matter. A renamed or missing column throws here instead of reading the wrong column.
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfSounds: Int = getColumnIndexOrThrow(_stmt, "sounds")
        val _columnIndexOfScores: Int = getColumnIndexOrThrow(_stmt, "scores")
        val _columnIndexOfSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
        val _columnIndexOfMarkMedia: Int = getColumnIndexOrThrow(_stmt, "markMedia")
        val _columnIndexOfRestored: Int = getColumnIndexOrThrow(_stmt, "restored")
        val _columnIndexOfReportedWrong: Int = getColumnIndexOrThrow(_stmt, "reportedWrong")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _result: EnvSoundRow?
        if (_stmt.step()) {
          val _tmpSegmentId: Long
          _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpSounds: String
          _tmpSounds = _stmt.getText(_columnIndexOfSounds)
          val _tmpScores: String
          _tmpScores = _stmt.getText(_columnIndexOfScores)
          val _tmpSkipped: Boolean
          val _tmp: Int
          // The stored integer is narrowed to Int and then compared with zero to give the Boolean.
          _tmp = _stmt.getLong(_columnIndexOfSkipped).toInt()
          _tmpSkipped = _tmp != 0
          val _tmpMarkMedia: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMarkMedia).toInt()
          _tmpMarkMedia = _tmp_1 != 0
          val _tmpRestored: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRestored).toInt()
          _tmpRestored = _tmp_2 != 0
          val _tmpReportedWrong: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReportedWrong).toInt()
          _tmpReportedWrong = _tmp_3 != 0
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          // The arguments are passed by position, so this order must follow the parameter order of
          // the EnvSoundRow constructor.
          _result = EnvSoundRow(_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpPath,_tmpVerdict,_tmpReason,_tmpTags,_tmpSounds,_tmpScores,_tmpSkipped,_tmpMarkMedia,_tmpRestored,_tmpReportedWrong,_tmpElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a getter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a live list of every env_sounds row, sorted by startAt from earliest to latest. Any
   * write to env_sounds makes Room re-run the query and emit a new list, and an empty table emits
   * an empty list. Rows with the same startAt have no fixed order.
   */
  public override fun observe(): Flow<List<EnvSoundRow>> {
    val _sql: String = "SELECT * FROM env_sounds ORDER BY startAt"
    return createFlow(__db, true, arrayOf("env_sounds")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSegmentId: Int = getColumnIndexOrThrow(_stmt, "segmentId")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfVerdict: Int = getColumnIndexOrThrow(_stmt, "verdict")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfSounds: Int = getColumnIndexOrThrow(_stmt, "sounds")
        val _columnIndexOfScores: Int = getColumnIndexOrThrow(_stmt, "scores")
        val _columnIndexOfSkipped: Int = getColumnIndexOrThrow(_stmt, "skipped")
        val _columnIndexOfMarkMedia: Int = getColumnIndexOrThrow(_stmt, "markMedia")
        val _columnIndexOfRestored: Int = getColumnIndexOrThrow(_stmt, "restored")
        val _columnIndexOfReportedWrong: Int = getColumnIndexOrThrow(_stmt, "reportedWrong")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        // A new list is built for each emission, so a list that was emitted earlier is never
        // changed afterwards.
        val _result: MutableList<EnvSoundRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnvSoundRow
          val _tmpSegmentId: Long
          _tmpSegmentId = _stmt.getLong(_columnIndexOfSegmentId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpVerdict: String
          _tmpVerdict = _stmt.getText(_columnIndexOfVerdict)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpSounds: String
          _tmpSounds = _stmt.getText(_columnIndexOfSounds)
          val _tmpScores: String
          _tmpScores = _stmt.getText(_columnIndexOfScores)
          val _tmpSkipped: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSkipped).toInt()
          _tmpSkipped = _tmp != 0
          val _tmpMarkMedia: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMarkMedia).toInt()
          _tmpMarkMedia = _tmp_1 != 0
          val _tmpRestored: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRestored).toInt()
          _tmpRestored = _tmp_2 != 0
          val _tmpReportedWrong: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfReportedWrong).toInt()
          _tmpReportedWrong = _tmp_3 != 0
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          _item = EnvSoundRow(_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpPath,_tmpVerdict,_tmpReason,_tmpTags,_tmpSounds,_tmpScores,_tmpSkipped,_tmpMarkMedia,_tmpRestored,_tmpReportedWrong,_tmpElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a live list of memory_events whose deleted column is 0, with the latest startAt first.
   * Only writes to memory_events trigger a new query, so changes to env_sounds do not cause an
   * emission here.
   */
  public override fun events(): Flow<List<MemoryEventEntity>> {
    val _sql: String = "SELECT * FROM memory_events WHERE deleted = 0 ORDER BY startAt DESC"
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
        // This column is still mapped, but because the WHERE clause only admits rows with 0 in it,
        // every emitted entity has deleted set to false.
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
          // place, emotion, intensity, starredAt, editedAt, the three original columns and the two
          // source columns are nullable and are checked with isNull first. The other columns are
          // read directly.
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
          // intensity is read as a Long and narrowed to Int. SQL NULL stays null and does not
          // become 0.
          val _tmpIntensity: Int?
          if (_stmt.isNull(_columnIndexOfIntensity)) {
            _tmpIntensity = null
          } else {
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
          // The entity is built from positional arguments, so this list must follow the parameter
          // order of the MemoryEventEntity constructor.
          _item = MemoryEventEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpScene,_tmpTitle,_tmpSummary,_tmpPointsJson,_tmpPeopleJson,_tmpPlace,_tmpEmotion,_tmpIntensity,_tmpImportant,_tmpDeleted,_tmpCreatedAt,_tmpModel,_tmpStarred,_tmpStarredAt,_tmpEditedAt,_tmpOriginalTitle,_tmpOriginalSummary,_tmpOriginalPointsJson,_tmpSourceKind,_tmpSourcePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether any env_sounds row marked as media, and not reported wrong, overlaps the open
   * window from start to end. For example, with start 100 and end 200, a row spanning 150 to 250
   * matches because 150 < 200 and 250 > 100. A row spanning 200 to 300 does not match, because 200
   * < 200 is false, and a row spanning 50 to 100 does not match either, because 100 > 100 is
   * false.
   */
  public override suspend fun media(start: Long, end: Long): Boolean {
    // EXISTS always returns exactly one row, so this false default only stays in place if step
    // unexpectedly returns no row.
    var _result: Boolean = false
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM env_sounds WHERE startAt < ? AND endAt > ? AND markMedia = 1 AND reportedWrong = 0)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The arguments are bound crosswise. end fills the startAt < ? test and start fills the
        // endAt > ? test, which together give the overlap condition.
        _stmt.bindLong(_argIndex, end)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets restored to 1 for one segmentId. An unknown id changes nothing and raises no error, and
   * no row count is returned.
   */
  public override suspend fun restored(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE env_sounds SET restored = 1 WHERE segmentId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun wrong(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE env_sounds SET reportedWrong = 1, reason = CASE WHEN verdict IN ('Skipped','Skippable') THEN NULL ELSE reason END, verdict = CASE WHEN verdict IN ('Skipped','Skippable') THEN 'Keep' ELSE verdict END WHERE segmentId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Puts a segment back to Pending only if its status is 'SkippedEnv'. It resets attempts to 0 and
   * clears the completion, error and retry timestamps. It returns 1 when the row was reset and 0
   * when the id does not exist or the segment has any other status.
   */
  public override suspend fun requeue(id: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE segments SET status = 'Pending', attempts = 0, completedAt = NULL, error = NULL, nextRetryAt = NULL, firstFailedAt = NULL WHERE id = ? AND status = 'SkippedEnv'"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      // The count is read after step on the same connection and inside the same transaction, so it
      // reflects this UPDATE.
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Works like requeue but accepts more starting statuses: 'SkippedEnv', 'Failed', 'Quiet' or
   * 'Abandoned'. A segment that is already 'Pending', or has any status outside that list, is left
   * alone and the call returns 0.
   */
  public override suspend fun requeueCorrection(id: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE segments SET status = 'Pending', attempts = 0, completedAt = NULL, error = NULL, nextRetryAt = NULL, firstFailedAt = NULL WHERE id = ? AND status IN ('SkippedEnv', 'Failed', 'Quiet', 'Abandoned')"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a Long, Int, String or Boolean, and
     * no type converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
