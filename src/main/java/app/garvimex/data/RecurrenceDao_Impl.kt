package app.garvimex.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName", "RedundantVisibilityModifier",
    "RemoveRedundantQualifierName", "UNREACHABLE_CODE", "SimplifyBooleanWithConstants")
/**
 * Implements RecurrenceDao over two SQLite tables, recurring_rules and recurring_exceptions, using
 * the RoomDatabase passed in. Writes go through performSuspending with a writable connection
 * inside a transaction. One-shot reads use a read-only connection without a transaction. rules()
 * and exceptions() return Flows that rerun their query whenever their single table changes. Every
 * method prepares its statement on the connection it is handed and closes it in a finally block,
 * so the statement is released even when binding or row mapping throws.
 */
internal class RecurrenceDao_Impl(
  __db: RoomDatabase,
) : RecurrenceDao {
  /**
   * Supplies every connection; each method borrows one only for the duration of its block.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for new rules; its SQL and its bind order must list the same 13 columns in the same
   * order.
   */
  private val __insertAdapterOfRecurrenceRuleRow: EntityInsertAdapter<RecurrenceRuleRow>

  /**
   * Adapter for exception rows; it replaces on conflict, unlike the rule adapter, which aborts.
   */
  private val __insertAdapterOfRecurrenceExceptionRow:
      EntityInsertAdapter<RecurrenceExceptionRow>

  /**
   * Both adapters are built once per instance and shared by every later insert call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRecurrenceRuleRow = object : EntityInsertAdapter<RecurrenceRuleRow>() {
      // INSERT OR ABORT makes a rule whose id collides with an existing row fail the statement
      // rather than overwrite it. nullif(?, 0) turns a bound id of 0 into NULL, so 0 itself is
      // never written as the id; any other id is stored as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recurring_rules` (`id`,`title`,`note`,`type`,`weekdays`,`monthDay`,`timeMinutes`,`startEpochDay`,`endType`,`endEpochDay`,`maxCount`,`enabled`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one rule to the 13 placeholders, which are 1-based and follow the column order of
      // the INSERT; nullable fields bind SQL NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: RecurrenceRuleRow) {
        // Bound unchanged; the query's nullif does the mapping, so id 0 becomes NULL and id 7
        // stays 7.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpNote)
        }
        statement.bindText(4, entity.type)
        statement.bindText(5, entity.weekdays)
        val _tmpMonthDay: Int? = entity.monthDay
        if (_tmpMonthDay == null) {
          statement.bindNull(6)
        } else {
          // Int values are widened to Long because the statement binds integers as 64-bit.
          statement.bindLong(6, _tmpMonthDay.toLong())
        }
        statement.bindLong(7, entity.timeMinutes.toLong())
        statement.bindLong(8, entity.startEpochDay)
        statement.bindText(9, entity.endType)
        val _tmpEndEpochDay: Long? = entity.endEpochDay
        if (_tmpEndEpochDay == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpEndEpochDay)
        }
        val _tmpMaxCount: Int? = entity.maxCount
        if (_tmpMaxCount == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpMaxCount.toLong())
        }
        // Booleans are stored as 1 or 0; the readers below treat any non-zero value as true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.createdAt)
      }
    }
    this.__insertAdapterOfRecurrenceExceptionRow = object :
        EntityInsertAdapter<RecurrenceExceptionRow>() {
      // With INSERT OR REPLACE, when the new row conflicts with an existing one on a uniqueness
      // constraint of recurring_exceptions, the existing row is deleted and this one is written.
      // putException therefore overwrites instead of failing for such a key.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recurring_exceptions` (`ruleId`,`epochDay`,`state`,`at`) VALUES (?,?,?,?)"

      // Four columns, bound in the INSERT's order; none of them is nullable here.
      protected override fun bind(statement: SQLiteStatement, entity: RecurrenceExceptionRow) {
        statement.bindLong(1, entity.ruleId)
        statement.bindLong(2, entity.epochDay)
        statement.bindText(3, entity.state)
        statement.bindLong(4, entity.at)
      }
    }
  }

  /**
   * Writable connection inside a transaction; returns the rowid that SQLite reports for the
   * inserted row, so a caller who passed id 0 learns the stored id from this value.
   */
  public override suspend fun insert(row: RecurrenceRuleRow): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfRecurrenceRuleRow.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Returns nothing. A second call whose values collide on a unique constraint leaves only the
   * newer row.
   */
  public override suspend fun putException(row: RecurrenceExceptionRow): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecurrenceExceptionRow.insert(_connection, row)
  }

  /**
   * Observable list of all rules. createFlow runs the query when the Flow is collected and again
   * each time recurring_rules is invalidated. Only that table is watched, so a change to
   * recurring_exceptions alone does not re-emit.
   */
  public override fun rules(): Flow<List<RecurrenceRuleRow>> {
    // Ordering by createdAt and then id keeps ties deterministic: two rules both created at 1000
    // with ids 9 and 4 come out as 4, then 9.
    val _sql: String = "SELECT * FROM recurring_rules ORDER BY createdAt, id"
    // The false argument means the query is not wrapped in a transaction; the array names the
    // tables whose changes trigger a rerun.
    return createFlow(__db, false, arrayOf("recurring_rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement whether mapping finishes or throws, for example on
      // a missing column.
      try {
        // Columns are found by name in the SELECT * result, so their order in the table does not
        // matter; a missing column throws instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfMonthDay: Int = getColumnIndexOrThrow(_stmt, "monthDay")
        val _columnIndexOfTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "timeMinutes")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndType: Int = getColumnIndexOrThrow(_stmt, "endType")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfMaxCount: Int = getColumnIndexOrThrow(_stmt, "maxCount")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RecurrenceRuleRow> = mutableListOf()
        // step() returns false after the last row, so an empty table gives an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: RecurrenceRuleRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // The isNull check comes first so that an absent note maps to null.
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          // SQLite's integer read returns 0 for a NULL column, so this isNull check is what keeps
          // a missing monthDay distinct from day 0.
          val _tmpMonthDay: Int?
          if (_stmt.isNull(_columnIndexOfMonthDay)) {
            _tmpMonthDay = null
          } else {
            // Stored as a 64-bit integer and narrowed with toInt(), which keeps only the low 32
            // bits.
            _tmpMonthDay = _stmt.getLong(_columnIndexOfMonthDay).toInt()
          }
          val _tmpTimeMinutes: Int
          _tmpTimeMinutes = _stmt.getLong(_columnIndexOfTimeMinutes).toInt()
          val _tmpStartEpochDay: Long
          _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          val _tmpEndType: String
          _tmpEndType = _stmt.getText(_columnIndexOfEndType)
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpMaxCount: Int?
          if (_stmt.isNull(_columnIndexOfMaxCount)) {
            _tmpMaxCount = null
          } else {
            _tmpMaxCount = _stmt.getLong(_columnIndexOfMaxCount).toInt()
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          // Any non-zero stored value reads as true: 1 and 2 both give enabled = true, and only 0
          // gives false.
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Constructor arguments are positional and must follow RecurrenceRuleRow's parameter
          // order exactly.
          _item =
              RecurrenceRuleRow(_tmpId,_tmpTitle,_tmpNote,_tmpType,_tmpWeekdays,_tmpMonthDay,_tmpTimeMinutes,_tmpStartEpochDay,_tmpEndType,_tmpEndEpochDay,_tmpMaxCount,_tmpEnabled,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot with the same SQL and ordering as rules(), run on a read-only connection
   * outside a transaction. Its row mapping mirrors rules() and must be changed together with it.
   */
  public override suspend fun allRules(): List<RecurrenceRuleRow> {
    val _sql: String = "SELECT * FROM recurring_rules ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfMonthDay: Int = getColumnIndexOrThrow(_stmt, "monthDay")
        val _columnIndexOfTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "timeMinutes")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndType: Int = getColumnIndexOrThrow(_stmt, "endType")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfMaxCount: Int = getColumnIndexOrThrow(_stmt, "maxCount")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<RecurrenceRuleRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurrenceRuleRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpMonthDay: Int?
          if (_stmt.isNull(_columnIndexOfMonthDay)) {
            _tmpMonthDay = null
          } else {
            _tmpMonthDay = _stmt.getLong(_columnIndexOfMonthDay).toInt()
          }
          val _tmpTimeMinutes: Int
          _tmpTimeMinutes = _stmt.getLong(_columnIndexOfTimeMinutes).toInt()
          val _tmpStartEpochDay: Long
          _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          val _tmpEndType: String
          _tmpEndType = _stmt.getText(_columnIndexOfEndType)
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpMaxCount: Int?
          if (_stmt.isNull(_columnIndexOfMaxCount)) {
            _tmpMaxCount = null
          } else {
            _tmpMaxCount = _stmt.getLong(_columnIndexOfMaxCount).toInt()
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              RecurrenceRuleRow(_tmpId,_tmpTitle,_tmpNote,_tmpType,_tmpWeekdays,_tmpMonthDay,_tmpTimeMinutes,_tmpStartEpochDay,_tmpEndType,_tmpEndEpochDay,_tmpMaxCount,_tmpEnabled,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes every exception row and re-emits when recurring_exceptions changes. The query has no
   * ORDER BY, so rows arrive in whatever order SQLite returns them, and callers should not rely on
   * that order.
   */
  public override fun exceptions(): Flow<List<RecurrenceExceptionRow>> {
    val _sql: String = "SELECT * FROM recurring_exceptions"
    return createFlow(__db, false, arrayOf("recurring_exceptions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<RecurrenceExceptionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurrenceExceptionRow
          val _tmpRuleId: Long
          _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = RecurrenceExceptionRow(_tmpRuleId,_tmpEpochDay,_tmpState,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot counterpart of exceptions(), with the same unordered SQL and the same row mapping, on
   * a read-only connection.
   */
  public override suspend fun allExceptions(): List<RecurrenceExceptionRow> {
    val _sql: String = "SELECT * FROM recurring_exceptions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: MutableList<RecurrenceExceptionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecurrenceExceptionRow
          val _tmpRuleId: Long
          _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _item = RecurrenceExceptionRow(_tmpRuleId,_tmpEpochDay,_tmpState,_tmpAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single rule by id. It steps once, so at most one row is mapped, and an unknown id
   * returns null rather than throwing.
   */
  public override suspend fun rule(id: Long): RecurrenceRuleRow? {
    val _sql: String = "SELECT * FROM recurring_rules WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id must be bound before step() runs the query; placeholders are 1-based.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfMonthDay: Int = getColumnIndexOrThrow(_stmt, "monthDay")
        val _columnIndexOfTimeMinutes: Int = getColumnIndexOrThrow(_stmt, "timeMinutes")
        val _columnIndexOfStartEpochDay: Int = getColumnIndexOrThrow(_stmt, "startEpochDay")
        val _columnIndexOfEndType: Int = getColumnIndexOrThrow(_stmt, "endType")
        val _columnIndexOfEndEpochDay: Int = getColumnIndexOrThrow(_stmt, "endEpochDay")
        val _columnIndexOfMaxCount: Int = getColumnIndexOrThrow(_stmt, "maxCount")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: RecurrenceRuleRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpMonthDay: Int?
          if (_stmt.isNull(_columnIndexOfMonthDay)) {
            _tmpMonthDay = null
          } else {
            _tmpMonthDay = _stmt.getLong(_columnIndexOfMonthDay).toInt()
          }
          val _tmpTimeMinutes: Int
          _tmpTimeMinutes = _stmt.getLong(_columnIndexOfTimeMinutes).toInt()
          val _tmpStartEpochDay: Long
          _tmpStartEpochDay = _stmt.getLong(_columnIndexOfStartEpochDay)
          val _tmpEndType: String
          _tmpEndType = _stmt.getText(_columnIndexOfEndType)
          val _tmpEndEpochDay: Long?
          if (_stmt.isNull(_columnIndexOfEndEpochDay)) {
            _tmpEndEpochDay = null
          } else {
            _tmpEndEpochDay = _stmt.getLong(_columnIndexOfEndEpochDay)
          }
          val _tmpMaxCount: Int?
          if (_stmt.isNull(_columnIndexOfMaxCount)) {
            _tmpMaxCount = null
          } else {
            _tmpMaxCount = _stmt.getLong(_columnIndexOfMaxCount).toInt()
          }
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              RecurrenceRuleRow(_tmpId,_tmpTitle,_tmpNote,_tmpType,_tmpWeekdays,_tmpMonthDay,_tmpTimeMinutes,_tmpStartEpochDay,_tmpEndType,_tmpEndEpochDay,_tmpMaxCount,_tmpEnabled,_tmpCreatedAt)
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
   * Returns the exception for one rule on one epoch day, or null when none is stored. If several
   * rows match, only the first one returned is read.
   */
  public override suspend fun exception(ruleId: Long, epochDay: Long): RecurrenceExceptionRow? {
    val _sql: String = "SELECT * FROM recurring_exceptions WHERE ruleId = ? AND epochDay = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ruleId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epochDay)
        val _columnIndexOfRuleId: Int = getColumnIndexOrThrow(_stmt, "ruleId")
        val _columnIndexOfEpochDay: Int = getColumnIndexOrThrow(_stmt, "epochDay")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _result: RecurrenceExceptionRow?
        if (_stmt.step()) {
          val _tmpRuleId: Long
          _tmpRuleId = _stmt.getLong(_columnIndexOfRuleId)
          val _tmpEpochDay: Long
          _tmpEpochDay = _stmt.getLong(_columnIndexOfEpochDay)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          _result = RecurrenceExceptionRow(_tmpRuleId,_tmpEpochDay,_tmpState,_tmpAt)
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
   * Overwrites every editable column of the rule with the given id in one UPDATE inside a write
   * transaction; id and createdAt are left as they were. If no row has that id, nothing changes
   * and the method still returns normally.
   */
  public override suspend fun update(
    id: Long,
    title: String,
    note: String?,
    type: String,
    weekdays: String,
    monthDay: Int?,
    timeMinutes: Int,
    startEpochDay: Long,
    endType: String,
    endEpochDay: Long?,
    maxCount: Int?,
    enabled: Boolean,
  ) {
    // trimMargin strips each line up to and including its leading |, which leaves multi-line SQL
    // with 12 placeholders.
    val _sql: String = """
        |UPDATE recurring_rules SET title = ?, note = ?, type = ?, weekdays = ?,
        |        monthDay = ?, timeMinutes = ?, startEpochDay = ?, endType = ?,
        |        endEpochDay = ?, maxCount = ?, enabled = ? WHERE id = ?
        """.trimMargin()
    // The arguments false and true give a writable connection wrapped in a transaction, so the
    // UPDATE commits as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        if (note == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, note)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, type)
        _argIndex = 4
        _stmt.bindText(_argIndex, weekdays)
        _argIndex = 5
        if (monthDay == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, monthDay.toLong())
        }
        _argIndex = 6
        _stmt.bindLong(_argIndex, timeMinutes.toLong())
        _argIndex = 7
        _stmt.bindLong(_argIndex, startEpochDay)
        _argIndex = 8
        _stmt.bindText(_argIndex, endType)
        _argIndex = 9
        if (endEpochDay == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, endEpochDay)
        }
        _argIndex = 10
        if (maxCount == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, maxCount.toLong())
        }
        _argIndex = 11
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // The id binds last because it fills the WHERE placeholder, which follows the 11 SET
        // values.
        _argIndex = 12
        _stmt.bindLong(_argIndex, id)
        // A single step() executes the UPDATE; no rows are read back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the enabled flag, stored as 1 or 0, and leaves every other column alone. An
   * unknown id is a silent no-op.
   */
  public override suspend fun setEnabled(id: Long, enabled: Boolean) {
    val _sql: String = "UPDATE recurring_rules SET enabled = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the recurring_rules row; this statement does not touch recurring_exceptions.
   * deleteExceptions is the method here that clears a rule's exception rows.
   */
  public override suspend fun deleteRule(id: Long) {
    val _sql: String = "DELETE FROM recurring_rules WHERE id = ?"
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
   * Deletes every exception of one rule, whatever its epoch day, in its own transaction, separate
   * from the transaction of deleteRule.
   */
  public override suspend fun deleteExceptions(ruleId: Long) {
    val _sql: String = "DELETE FROM recurring_exceptions WHERE ruleId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ruleId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the exception for one (ruleId, epochDay) pair if it exists; deleting a pair that is
   * absent is a no-op.
   */
  public override suspend fun clearException(ruleId: Long, epochDay: Long) {
    val _sql: String = "DELETE FROM recurring_exceptions WHERE ruleId = ? AND epochDay = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ruleId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, epochDay)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every exception dated strictly before epochDay, across all rules, and returns how many
   * rows were deleted. For example, with rows on days 98, 99 and 100, pruneExceptionsBefore(100)
   * deletes two rows and returns 2, and day 100 stays.
   */
  public override suspend fun pruneExceptionsBefore(epochDay: Long): Int {
    val _sql: String = "DELETE FROM recurring_exceptions WHERE epochDay < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, epochDay)
        _stmt.step()
        // Read on the same connection right after step(), so the count reflects this DELETE and
        // not a later statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty, because every column maps inline to Long, Int, String or Boolean, so no type
     * converter classes are needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
