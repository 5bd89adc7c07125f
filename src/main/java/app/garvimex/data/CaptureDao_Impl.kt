/*
 * Stores and reads capture-related rows in a Room database: recorded segments, watchdog events,
 * heartbeats, battery readings and app power samples. Each write method passes one row to a
 * reusable insert adapter, inside performSuspending on the database given to the constructor. Each
 * read method returns a Flow built by createFlow, which runs its SELECT again whenever the named
 * table changes. On each run it binds the window bounds, looks up column positions by name and
 * maps every row into an entity. Booleans are written as 1 or 0 and nullable fields as SQL NULL,
 * and the read methods turn these back into the same Kotlin values.
 */
package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements CaptureDao over the given RoomDatabase; its only state is the database reference and
 * one insert adapter per entity type, built once and reused for every insert.
 */
@Suppress("ObjectLiteralToLambda", "ConvertObjectToLambda")
public class CaptureDao_Impl(
  private val __db: RoomDatabase,
) : CaptureDao {
  /**
   * INSERT OR IGNORE skips a row that hits a conflicting key or constraint without an error, so
   * inserting a segment that already exists leaves the stored row as it was. nullif(?, 0) turns an
   * id of 0 into NULL, so for an integer primary key SQLite chooses the id: id=0 inserts a new
   * row, while id=42 targets row 42 and is ignored if that row exists.
   */
  private val __insertAdapterOfSegmentEntity: EntityInsertAdapter<SegmentEntity> = object : EntityInsertAdapter<SegmentEntity>() {
    // The column order in this statement sets the 1-based placeholder positions, so bind below
    // must use exactly this order. Adding a column means changing both the column list and the
    // bind calls.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `segments` (`id`,`startAt`,`endAt`,`sourceId`,`path`,`sizeBytes`,`status`,`attempts`,`nextRetryAt`,`error`,`completedAt`,`logId`,`sentMillis`,`voiceprintProcessedAt`,`playbackMillis`,`firstFailedAt`,`asrSource`,`redoPending`,`separateSpeakers`,`importRecordId`,`importChannel`,`speakerCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Fills all 22 placeholders from one entity. A nullable property is bound as NULL rather than
    // skipped, so no placeholder keeps a value from an earlier row when the adapter's statement is
    // reused.
    protected override fun bind(statement: SQLiteStatement, entity: SegmentEntity) {
      // A Kotlin default of 0 for the id reaches SQL as 0, and the nullif in the query turns it
      // into NULL.
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.startAt)
      statement.bindLong(3, entity.endAt)
      statement.bindText(4, entity.sourceId)
      statement.bindText(5, entity.path)
      statement.bindLong(6, entity.sizeBytes)
      statement.bindText(7, entity.status)
      statement.bindLong(8, entity.attempts.toLong())
      // Each nullable value is copied to a local first so the null check and the bind see the same
      // value; a null timestamp such as nextRetryAt is stored as SQL NULL, not as 0.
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
      // sentMillis is non-null and bound as is, so a row with nothing sent stores whatever value
      // the entity holds, such as 0.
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
      // redoPending is a non-null Boolean stored as an integer: true becomes 1 and false becomes
      // 0.
      val _tmp: Int = if (entity.redoPending) 1 else 0
      statement.bindLong(18, _tmp.toLong())
      // separateSpeakers has three states: null stays NULL, true becomes 1 and false becomes 0.
      // segments() reads NULL back as null, so no answer and false stay distinct.
      val _tmpSeparateSpeakers: Boolean? = entity.separateSpeakers
      if (_tmpSeparateSpeakers == null) {
        statement.bindNull(19)
      } else {
        val _tmp_1: Int = if (_tmpSeparateSpeakers) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
      }
      val _tmpImportRecordId: Long? = entity.importRecordId
      if (_tmpImportRecordId == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, _tmpImportRecordId)
      }
      // Int values are widened to Long because SQLiteStatement binds integers only as 64-bit
      // values.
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
   * INSERT OR ABORT makes a key conflict fail the statement and throw, unlike the segment adapter,
   * which ignores conflicts. The id placeholder uses the same nullif rule, so id 0 still inserts a
   * new event.
   */
  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity> = object : EntityInsertAdapter<EventEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `watchdog` (`id`,`at`,`type`,`detail`,`batteryPercent`,`charging`,`gapStart`,`gapEnd`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.at)
      statement.bindText(3, entity.type)
      val _tmpDetail: String? = entity.detail
      if (_tmpDetail == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpDetail)
      }
      // batteryPercent and charging are optional on an event; each is NULL when the entity leaves
      // it unset.
      val _tmpBatteryPercent: Int? = entity.batteryPercent
      if (_tmpBatteryPercent == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpBatteryPercent.toLong())
      }
      // charging has three states: null is stored as NULL, true as 1 and false as 0, and events()
      // maps them back the same way.
      val _tmpCharging: Boolean? = entity.charging
      if (_tmpCharging == null) {
        statement.bindNull(6)
      } else {
        val _tmp: Int = if (_tmpCharging) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
      // gapStart and gapEnd are stored separately and may be null; events() matches a gap only
      // when both are non-null, because a comparison with NULL never holds in SQL.
      val _tmpGapStart: Long? = entity.gapStart
      if (_tmpGapStart == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpGapStart)
      }
      val _tmpGapEnd: Long? = entity.gapEnd
      if (_tmpGapEnd == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpGapEnd)
      }
    }
  }

  /**
   * Writes one heartbeat; conflicts abort and throw. Every field except the id placeholder is
   * non-null, so no NULL is ever bound.
   */
  private val __insertAdapterOfHeartbeatEntity: EntityInsertAdapter<HeartbeatEntity> = object : EntityInsertAdapter<HeartbeatEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `heartbeats` (`id`,`at`,`intervalStart`,`running`,`session`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: HeartbeatEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.at)
      statement.bindLong(3, entity.intervalStart)
      // running is stored as 1 for true and 0 for false.
      val _tmp: Int = if (entity.running) 1 else 0
      statement.bindLong(4, _tmp.toLong())
      statement.bindText(5, entity.session)
    }
  }

  /**
   * Writes one battery reading with an optional percent and charging flag; conflicts abort and
   * throw.
   */
  private val __insertAdapterOfBatteryEntity: EntityInsertAdapter<BatteryEntity> = object : EntityInsertAdapter<BatteryEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `battery` (`id`,`at`,`percent`,`charging`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BatteryEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.at)
      val _tmpPercent: Int? = entity.percent
      if (_tmpPercent == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpPercent.toLong())
      }
      val _tmpCharging: Boolean? = entity.charging
      if (_tmpCharging == null) {
        statement.bindNull(4)
      } else {
        val _tmp: Int = if (_tmpCharging) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  /**
   * Writes one app power sample with 11 values; conflicts abort and throw.
   */
  private val __insertAdapterOfAppPowerEntity: EntityInsertAdapter<AppPowerEntity> = object : EntityInsertAdapter<AppPowerEntity>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `app_power` (`id`,`at`,`elapsedMs`,`session`,`cpuMs`,`txBytes`,`rxBytes`,`micMs`,`charging`,`chargeEpoch`,`capacityMah`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AppPowerEntity) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.at)
      statement.bindLong(3, entity.elapsedMs)
      statement.bindText(4, entity.session)
      statement.bindLong(5, entity.cpuMs)
      statement.bindLong(6, entity.txBytes)
      statement.bindLong(7, entity.rxBytes)
      statement.bindLong(8, entity.micMs)
      // Only charging is nullable here; it is stored as NULL, 1 or 0.
      val _tmpCharging: Boolean? = entity.charging
      if (_tmpCharging == null) {
        statement.bindNull(9)
      } else {
        val _tmp: Int = if (_tmpCharging) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
      statement.bindLong(10, entity.chargeEpoch)
      // capacityMah is a Double and is bound as an SQLite REAL with bindDouble, not as an integer.
      statement.bindDouble(11, entity.capacityMah)
    }
  }

  /**
   * performSuspending with false and true asks for a connection that may write and runs the block
   * in a transaction. The suspending call returns once the insert finishes, and the inserted row
   * id is discarded.
   */
  public override suspend fun segment(row: SegmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSegmentEntity.insert(_connection, row)
  }

  /**
   * Inserts one watchdog event; a conflicting key throws from here because the adapter uses OR
   * ABORT.
   */
  public override suspend fun event(row: EventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventEntity.insert(_connection, row)
  }

  /**
   * Inserts one heartbeat row in its own write transaction.
   */
  public override suspend fun heartbeat(row: HeartbeatEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHeartbeatEntity.insert(_connection, row)
  }

  /**
   * Inserts one battery reading in its own write transaction.
   */
  public override suspend fun battery(row: BatteryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBatteryEntity.insert(_connection, row)
  }

  /**
   * Inserts one app power sample in its own write transaction.
   */
  public override suspend fun appPower(row: AppPowerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppPowerEntity.insert(_connection, row)
  }

  /**
   * Returns app power samples whose at falls in a window widened by 1200000 on both ends, with
   * both ends inclusive. For example, start=5000000 and end=6000000 returns rows with at from
   * 3800000 to 7200000. Rows are sorted by at, and rows with the same at are sorted by id so their
   * order stays the same.
   */
  public override fun appPowerSamples(start: Long, end: Long): Flow<List<AppPowerEntity>> {
    val _sql: String = "SELECT * FROM app_power WHERE at >= ? - 1200000 AND at <= ? + 1200000 ORDER BY at, id"
    // createFlow watches the app_power table and runs this block again after every change to it,
    // so collectors receive a new full list rather than a diff; the true argument runs each query
    // in a transaction.
    return createFlow(__db, true, arrayOf("app_power")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally closes the prepared statement on every run, including when a column lookup or
      // a read throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        // Column positions are looked up by name once per run, before any row is read, and the
        // lookup throws if a column is missing; this keeps the mapping right if SELECT * returns
        // columns in another order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfElapsedMs: Int = getColumnIndexOrThrow(_stmt, "elapsedMs")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _columnIndexOfCpuMs: Int = getColumnIndexOrThrow(_stmt, "cpuMs")
        val _columnIndexOfTxBytes: Int = getColumnIndexOrThrow(_stmt, "txBytes")
        val _columnIndexOfRxBytes: Int = getColumnIndexOrThrow(_stmt, "rxBytes")
        val _columnIndexOfMicMs: Int = getColumnIndexOrThrow(_stmt, "micMs")
        val _columnIndexOfCharging: Int = getColumnIndexOrThrow(_stmt, "charging")
        val _columnIndexOfChargeEpoch: Int = getColumnIndexOrThrow(_stmt, "chargeEpoch")
        val _columnIndexOfCapacityMah: Int = getColumnIndexOrThrow(_stmt, "capacityMah")
        val _result: MutableList<AppPowerEntity> = mutableListOf()
        // step() returns false after the last row, so a query with no matches leaves the list
        // empty and never null.
        while (_stmt.step()) {
          val _item: AppPowerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          val _tmpCpuMs: Long
          _tmpCpuMs = _stmt.getLong(_columnIndexOfCpuMs)
          val _tmpTxBytes: Long
          _tmpTxBytes = _stmt.getLong(_columnIndexOfTxBytes)
          val _tmpRxBytes: Long
          _tmpRxBytes = _stmt.getLong(_columnIndexOfRxBytes)
          val _tmpMicMs: Long
          _tmpMicMs = _stmt.getLong(_columnIndexOfMicMs)
          // The NULL check has to come first, because getLong on a NULL column gives 0, which
          // would turn an unknown charging state into false.
          val _tmpCharging: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfCharging)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCharging).toInt()
          }
          // Any stored value other than 0 becomes true, so a stored 2 reads as true; NULL stays
          // null.
          _tmpCharging = _tmp?.let { it != 0 }
          val _tmpChargeEpoch: Long
          _tmpChargeEpoch = _stmt.getLong(_columnIndexOfChargeEpoch)
          val _tmpCapacityMah: Double
          _tmpCapacityMah = _stmt.getDouble(_columnIndexOfCapacityMah)
          _item = AppPowerEntity(_tmpId,_tmpAt,_tmpElapsedMs,_tmpSession,_tmpCpuMs,_tmpTxBytes,_tmpRxBytes,_tmpMicMs,_tmpCharging,_tmpChargeEpoch,_tmpCapacityMah)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns segments that overlap the window: the segment starts before end and ends after start.
   * With start=100 and end=200, a segment from 150 to 250 matches, while one from 50 to 100 or
   * from 200 to 300 does not, because touching only at an edge is not enough.
   */
  public override fun segments(start: Long, end: Long): Flow<List<SegmentEntity>> {
    val _sql: String = "SELECT * FROM segments WHERE startAt < ? AND endAt > ? ORDER BY startAt"
    return createFlow(__db, true, arrayOf("segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is compared with startAt, so end is bound first and start second;
        // swapping them changes which segments match.
        _stmt.bindLong(_argIndex, end)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        // All 22 columns are looked up by name so each value goes to the right constructor
        // argument regardless of table column order.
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
        val _columnIndexOfVoiceprintProcessedAt: Int = getColumnIndexOrThrow(_stmt, "voiceprintProcessedAt")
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
          // attempts is read as a 64-bit value and narrowed to Int, so a stored value above
          // Int.MAX_VALUE would wrap around.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // Each nullable column is checked with isNull before it is read, so a NULL becomes
          // Kotlin null instead of 0 or an empty value.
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
          // redoPending is read without a NULL check, so a NULL in this column would read as 0 and
          // become false.
          val _tmpRedoPending: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRedoPending).toInt()
          _tmpRedoPending = _tmp != 0
          // separateSpeakers keeps its three states: NULL becomes null, 0 becomes false and any
          // other value becomes true.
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
          // Constructor arguments are passed by position, so their order must match
          // SegmentEntity's parameter order.
          _item = SegmentEntity(_tmpId,_tmpStartAt,_tmpEndAt,_tmpSourceId,_tmpPath,_tmpSizeBytes,_tmpStatus,_tmpAttempts,_tmpNextRetryAt,_tmpError,_tmpCompletedAt,_tmpLogId,_tmpSentMillis,_tmpVoiceprintProcessedAt,_tmpPlaybackMillis,_tmpFirstFailedAt,_tmpAsrSource,_tmpRedoPending,_tmpSeparateSpeakers,_tmpImportRecordId,_tmpImportChannel,_tmpSpeakerCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches an event if its at falls in the half-open window from start to end, or if its gap
   * overlaps the window. With start=100 and end=200, an event at 50 with a gap from 80 to 120
   * matches through its gap, and an event at 200 with no gap does not match.
   */
  public override fun events(start: Long, end: Long): Flow<List<EventEntity>> {
    val _sql: String = "SELECT * FROM watchdog WHERE (at >= ? AND at < ?) OR (gapStart < ? AND gapEnd > ?) ORDER BY at"
    // false runs this query outside a transaction; the flow runs again after any change to the
    // watchdog table.
    return createFlow(__db, false, arrayOf("watchdog")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        // end and start are each bound twice because the gap test compares gapStart with end and
        // gapEnd with start.
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        _argIndex = 4
        _stmt.bindLong(_argIndex, start)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDetail: Int = getColumnIndexOrThrow(_stmt, "detail")
        val _columnIndexOfBatteryPercent: Int = getColumnIndexOrThrow(_stmt, "batteryPercent")
        val _columnIndexOfCharging: Int = getColumnIndexOrThrow(_stmt, "charging")
        val _columnIndexOfGapStart: Int = getColumnIndexOrThrow(_stmt, "gapStart")
        val _columnIndexOfGapEnd: Int = getColumnIndexOrThrow(_stmt, "gapEnd")
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDetail: String?
          if (_stmt.isNull(_columnIndexOfDetail)) {
            _tmpDetail = null
          } else {
            _tmpDetail = _stmt.getText(_columnIndexOfDetail)
          }
          val _tmpBatteryPercent: Int?
          if (_stmt.isNull(_columnIndexOfBatteryPercent)) {
            _tmpBatteryPercent = null
          } else {
            _tmpBatteryPercent = _stmt.getLong(_columnIndexOfBatteryPercent).toInt()
          }
          val _tmpCharging: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfCharging)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCharging).toInt()
          }
          // Charging keeps three states here as well: NULL gives null, 0 gives false and any other
          // value gives true.
          _tmpCharging = _tmp?.let { it != 0 }
          val _tmpGapStart: Long?
          if (_stmt.isNull(_columnIndexOfGapStart)) {
            _tmpGapStart = null
          } else {
            _tmpGapStart = _stmt.getLong(_columnIndexOfGapStart)
          }
          val _tmpGapEnd: Long?
          if (_stmt.isNull(_columnIndexOfGapEnd)) {
            _tmpGapEnd = null
          } else {
            _tmpGapEnd = _stmt.getLong(_columnIndexOfGapEnd)
          }
          _item = EventEntity(_tmpId,_tmpAt,_tmpType,_tmpDetail,_tmpBatteryPercent,_tmpCharging,_tmpGapStart,_tmpGapEnd)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns heartbeats whose span from intervalStart to at overlaps the window, with no match for
   * spans that only touch its edges. For example, with start=100 and end=200, a heartbeat with
   * intervalStart=90 and at=110 matches, but one with at=100 does not.
   */
  public override fun heartbeats(start: Long, end: Long): Flow<List<HeartbeatEntity>> {
    val _sql: String = "SELECT * FROM heartbeats WHERE intervalStart < ? AND at > ? ORDER BY at"
    return createFlow(__db, false, arrayOf("heartbeats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is compared with intervalStart, so end is bound before start.
        _stmt.bindLong(_argIndex, end)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfIntervalStart: Int = getColumnIndexOrThrow(_stmt, "intervalStart")
        val _columnIndexOfRunning: Int = getColumnIndexOrThrow(_stmt, "running")
        val _columnIndexOfSession: Int = getColumnIndexOrThrow(_stmt, "session")
        val _result: MutableList<HeartbeatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HeartbeatEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpIntervalStart: Long
          _tmpIntervalStart = _stmt.getLong(_columnIndexOfIntervalStart)
          val _tmpRunning: Boolean
          // running is read without a NULL check; 0 gives false and any other value gives true.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRunning).toInt()
          _tmpRunning = _tmp != 0
          val _tmpSession: String
          _tmpSession = _stmt.getText(_columnIndexOfSession)
          _item = HeartbeatEntity(_tmpId,_tmpAt,_tmpIntervalStart,_tmpRunning,_tmpSession)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns battery readings whose at is at or after start and before end, so with start=100 and
   * end=200 a reading at 200 is left out. The results are sorted by at.
   */
  public override fun batteries(start: Long, end: Long): Flow<List<BatteryEntity>> {
    val _sql: String = "SELECT * FROM battery WHERE at >= ? AND at < ? ORDER BY at"
    return createFlow(__db, false, arrayOf("battery")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfPercent: Int = getColumnIndexOrThrow(_stmt, "percent")
        val _columnIndexOfCharging: Int = getColumnIndexOrThrow(_stmt, "charging")
        val _result: MutableList<BatteryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BatteryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          // Both optional columns are checked for NULL first, so a missing percent stays null
          // instead of reading as 0.
          val _tmpPercent: Int?
          if (_stmt.isNull(_columnIndexOfPercent)) {
            _tmpPercent = null
          } else {
            _tmpPercent = _stmt.getLong(_columnIndexOfPercent).toInt()
          }
          val _tmpCharging: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfCharging)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCharging).toInt()
          }
          _tmpCharging = _tmp?.let { it != 0 }
          _item = BatteryEntity(_tmpId,_tmpAt,_tmpPercent,_tmpCharging)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed because every column is read and written as a plain integer,
   * REAL or text value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
