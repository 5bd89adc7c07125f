/*
 * Stores and reads skill cards and skill run records in SQLite through a RoomDatabase, and reads
 * the memory events, memory items, transcript lines and daily reviews that skill code takes as
 * input. SkillDao_Impl fills in the abstract queries of SkillDao: writes run through
 * performSuspending inside a write transaction, one-shot reads run on a read-only connection, and
 * observable reads use createFlow, which re-runs the query whenever a named table changes. Each
 * read prepares a statement, binds arguments from index 1, looks up column indexes by name, maps
 * each row into an entity and closes the statement in a finally block. Cards are soft-deleted by
 * setting deletedAt, and most card reads skip those rows, while removeMerged deletes rows
 * outright.
 */
package app.garvimex.skills

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.ReviewEntity
import app.garvimex.data.TranscriptLineEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Concrete SkillDao backed by the given RoomDatabase. Every method borrows a connection from __db
 * for the length of one call and holds no open statement between calls, so the instance itself
 * keeps no per-call state. The only fields are the two insert adapters, which are built once in
 * init and reused by every save and run call.
 */
@Suppress("unchecked_cast", "LocalVariableName")
public class SkillDao_Impl(
  private val __db: RoomDatabase,
) : SkillDao() {
  /**
   * Turns a SkillCardRow into one INSERT into skill_cards. Its bind order must match the column
   * list in its SQL exactly, since binding is by position.
   */
  private val insertAdapterOfSkillCardRow: EntityInsertAdapter<SkillCardRow>

  /**
   * Turns a SkillRunRow into one INSERT into skill_runs, with the same rule that bind positions
   * follow the column list in the SQL string.
   */
  private val insertAdapterOfSkillRunRow: EntityInsertAdapter<SkillRunRow>
  /**
   * Both adapters are built here rather than at their declarations. They are val fields, so each
   * is assigned exactly once, before any method can use it.
   */
  init {
    this.insertAdapterOfSkillCardRow = object : EntityInsertAdapter<SkillCardRow>() {
      // OR ABORT means a constraint failure, such as a duplicate id or a NULL in a NOT NULL
      // column, aborts only this statement and raises an exception to the caller. nullif(?, 0)
      // turns an id of 0 into NULL, so a new row built with id 0 does not store a literal 0 key
      // and the database picks the id, which insertAndReturnId then returns.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `skill_cards` (`id`,`skillId`,`skillVersion`,`skillName`,`icon`,`date`,`entity`,`at`,`endAt`,`title`,`summary`,`fieldsJson`,`valuesJson`,`evidenceJson`,`generatedAt`,`manual`,`deletedAt`,`aliasesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SkillCardRow) {
        // Positions count from 1 and follow the column list: 1 is id, 2 is skillId, and so on up
        // to 18 for aliasesJson. Adding or moving a column means changing both the SQL string and
        // every index below.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.skillId)
        // skillVersion is an Int in the row but SQLite stores integers as 64-bit, so it is widened
        // here and narrowed again with toInt on every read.
        statement.bindLong(3, entity.skillVersion.toLong())
        statement.bindText(4, entity.skillName)
        statement.bindText(5, entity.icon)
        statement.bindLong(6, entity.date)
        statement.bindText(7, entity.entity)
        statement.bindLong(8, entity.at)
        // endAt is optional; a null must be bound with bindNull, because bindLong only takes a
        // non-null Long. Reads turn a NULL back into null through isNull.
        val _tmpEndAt: Long? = entity.endAt
        if (_tmpEndAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndAt)
        }
        statement.bindText(10, entity.title)
        statement.bindText(11, entity.summary)
        statement.bindText(12, entity.fieldsJson)
        statement.bindText(13, entity.valuesJson)
        statement.bindText(14, entity.evidenceJson)
        statement.bindLong(15, entity.generatedAt)
        // Booleans are stored as the integers 1 and 0. Reads treat any non-zero value as true, so
        // a stored 2 would also read as true.
        val _tmp: Int = if (entity.manual) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        // deletedAt is null for a live card and a timestamp once delete has run; the card queries
        // filter on deletedAt IS NULL, so binding NULL here is what makes a new card visible.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDeletedAt)
        }
        statement.bindText(18, entity.aliasesJson)
      }
    }
    this.insertAdapterOfSkillRunRow = object : EntityInsertAdapter<SkillRunRow>() {
      // Same pattern as the card insert: an id of 0 becomes NULL through nullif so the database
      // assigns it, and any constraint failure aborts this insert with an exception.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `skill_runs` (`id`,`skillId`,`date`,`at`,`ok`,`result`,`tokens`,`kind`,`retryable`,`purpose`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SkillRunRow) {
        // Ten positions in the order of the column list: id, skillId, date, at, ok, result,
        // tokens, kind, retryable, purpose.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.skillId)
        statement.bindLong(3, entity.date)
        statement.bindLong(4, entity.at)
        // ok is stored as 1 or 0; runs and runsOf turn it back into a Boolean by testing for
        // non-zero.
        val _tmp: Int = if (entity.ok) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.result)
        statement.bindLong(7, entity.tokens)
        statement.bindText(8, entity.kind)
        // retryable gets its own temporary so it does not reuse the ok variable; like ok it is
        // stored as 1 or 0.
        val _tmp_1: Int = if (entity.retryable) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        statement.bindText(10, entity.purpose)
      }
    }
  }

  /**
   * Inserts one card inside a write transaction and returns the rowid the database reports for it,
   * which for a row built with id 0 is the newly assigned id. A constraint failure surfaces as an
   * exception and the transaction rolls back.
   */
  public override suspend fun save(row: SkillCardRow): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSkillCardRow.insertAndReturnId(_connection, row)
  }

  /**
   * Records one run in skill_runs in a write transaction and returns its new id. Run history is
   * pruned separately by trimRuns; nothing here limits how many rows pile up.
   */
  public override suspend fun run(row: SkillRunRow): Long = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfSkillRunRow.insertAndReturnId(_connection, row)
  }

  /**
   * Returns the greatest date among live cards, or null when there is none. For live cards with
   * dates 5, 9 and 7 the result is 9; if every card is soft-deleted or the table is empty, the
   * result is null.
   */
  public override suspend fun latestCardDate(): Long? {
    // An aggregate without GROUP BY always yields exactly one row, so "no cards" shows up as a
    // NULL value in that row rather than as an empty result.
    val _sql: String = "SELECT MAX(date) FROM skill_cards WHERE deletedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws, so the connection is not left holding it.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the live cards of one date, ordered by start time, and emits again every time
   * skill_cards changes, whichever rows changed. The list is empty when the date has no live
   * cards.
   */
  public override fun cards(date: Long): Flow<List<SkillCardRow>> {
    // id breaks ties between cards with the same at, so two cards starting at the same moment keep
    // a stable order across re-emissions instead of swapping places.
    val _sql: String = "SELECT * FROM skill_cards WHERE date = ? AND deletedAt IS NULL ORDER BY at, id"
    // The second argument is false, so the query does not run inside a transaction; the array
    // names the tables whose changes trigger a fresh query and a new emission.
    return createFlow(__db, false, arrayOf("skill_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, date)
        // Columns are looked up by name rather than by position in SELECT *, so the mapping does
        // not depend on column order in the table. A missing column throws at this point, before
        // any row is read.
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
        // step advances to the next row and returns false after the last one, so each pass of the
        // loop builds exactly one SkillCardRow.
        while (_stmt.step()) {
          val _item: SkillCardRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSkillId: String
          _tmpSkillId = _stmt.getText(_columnIndexOfSkillId)
          val _tmpSkillVersion: Int
          // Narrowing back to Int keeps only the low 32 bits of a value that did not come from an
          // Int.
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
          // Any non-zero stored value reads as manual = true; 0 reads as false.
          _tmpManual = _stmt.getLong(_columnIndexOfManual).toInt() != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          // Arguments are passed by position in SkillCardRow's constructor order, which matches
          // the order of the temporaries above; reordering the constructor's parameters would
          // silently swap values of the same type.
          _item = SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the most recent live cards of one skill, newest date first and newest at first within a
   * date, at most 200 of them. It re-emits on any change to skill_cards, including changes to
   * other skills' cards.
   */
  public override fun cardsOf(id: String): Flow<List<SkillCardRow>> {
    // LIMIT 200 applies after the ordering, so a skill with 250 live cards shows its 200 newest
    // and drops the 50 oldest. Cards sharing both date and at have no further tie-break, so their
    // relative order is up to SQLite.
    val _sql: String = "SELECT * FROM skill_cards WHERE skillId = ? AND deletedAt IS NULL ORDER BY date DESC, at DESC LIMIT 200"
    // The flow is not filtered by skill at the table level: any write to skill_cards re-runs this
    // query, even one that leaves the result unchanged.
    return createFlow(__db, false, arrayOf("skill_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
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
          _tmpManual = _stmt.getLong(_columnIndexOfManual).toInt() != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          _item = SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the live card with this id, or null when no such row exists or it has been soft-deleted.
   * Because it re-runs on every change to skill_cards, observers see null as soon as delete sets
   * deletedAt on the card.
   */
  public override fun card(id: Long): Flow<SkillCardRow?> {
    // At most one row can match if id is unique, so a single step below is enough and any extra
    // row would be ignored.
    val _sql: String = "SELECT * FROM skill_cards WHERE id = ? AND deletedAt IS NULL"
    return createFlow(__db, false, arrayOf("skill_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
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
        // Absence is the normal empty case here: if step returns false, the flow emits null
        // instead of throwing.
        val _result: SkillCardRow?
        if (_stmt.step()) {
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
          _tmpManual = _stmt.getLong(_columnIndexOfManual).toInt() != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          _result = SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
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
   * Runs the base class's mergeWithReason inside one database transaction, so all the reads and
   * writes it makes commit together or, on an exception, roll back together. incoming, max and
   * manual are passed through unchanged, and the result is whatever the base method returns.
   */
  public override suspend fun mergeWithReason(
    incoming: SkillCardRow,
    max: Int,
    manual: Boolean,
  ): SkillMergeResult = performInTransactionSuspending(__db) {
      // The super call reaches SkillDao's own implementation; without the surrounding transaction
      // its separate steps could be seen half done by other readers or left half applied after a
      // failure.
      super@SkillDao_Impl.mergeWithReason(incoming, max, manual)
  }

  /**
   * Emits the ids of skills that have at least one live card, each once, ordered so the skill
   * whose newest card was generated most recently comes first. Soft-deleting a skill's last card
   * removes that skill from the list on the next emission.
   */
  public override fun skillsWithCards(): Flow<List<String>> {
    // MAX(generatedAt) is taken per group, so only live cards count: for skill A with live cards
    // generated at 10 and 30 and skill B with one at 20, the order is A then B.
    val _sql: String = "SELECT skillId FROM skill_cards WHERE deletedAt IS NULL GROUP BY skillId ORDER BY MAX(generatedAt) DESC"
    return createFlow(__db, false, arrayOf("skill_cards")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only selected column, skillId, so it is read by position instead of by
          // name.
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
   * Returns every card of one skill on one date in time order, read once rather than observed.
   * Unlike the other card reads it has no deletedAt filter, so soft-deleted cards are included and
   * the caller can tell them apart by deletedAt.
   */
  public override suspend fun dayRows(id: String, date: Long): List<SkillCardRow> {
    // Ordering by at and then id gives the same stable sequence as cards, restricted to one skill.
    val _sql: String = "SELECT * FROM skill_cards WHERE skillId = ? AND date = ? ORDER BY at, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The two placeholders are bound in SQL order: skillId first at position 1, date second at
        // position 2.
        _argIndex = 2
        _stmt.bindLong(_argIndex, date)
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
          _tmpManual = _stmt.getLong(_columnIndexOfManual).toInt() != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          _item = SkillCardRow(_tmpId,_tmpSkillId,_tmpSkillVersion,_tmpSkillName,_tmpIcon,_tmpDate,_tmpEntity,_tmpAt,_tmpEndAt,_tmpTitle,_tmpSummary,_tmpFieldsJson,_tmpValuesJson,_tmpEvidenceJson,_tmpGeneratedAt,_tmpManual,_tmpDeletedAt,_tmpAliasesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every run in skill_runs in time order, with id as the tie-break, and emits again
   * whenever skill_runs changes, including after trimRuns removes old rows.
   */
  public override fun runs(): Flow<List<SkillRunRow>> {
    // No filter or limit is applied, so the emitted list grows with the table until trimRuns
    // prunes it.
    val _sql: String = "SELECT * FROM skill_runs ORDER BY at, id"
    // Only skill_runs is observed; card changes do not trigger this flow.
    return createFlow(__db, false, arrayOf("skill_runs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSkillId: Int = getColumnIndexOrThrow(_stmt, "skillId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfOk: Int = getColumnIndexOrThrow(_stmt, "ok")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfTokens: Int = getColumnIndexOrThrow(_stmt, "tokens")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRetryable: Int = getColumnIndexOrThrow(_stmt, "retryable")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _result: MutableList<SkillRunRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SkillRunRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSkillId: String
          _tmpSkillId = _stmt.getText(_columnIndexOfSkillId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpOk: Boolean
          val _tmp: Int
          // The stored integer is read as a long, narrowed to Int and compared with 0, so 1 gives
          // true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfOk).toInt()
          _tmpOk = _tmp != 0
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpTokens: Long
          _tmpTokens = _stmt.getLong(_columnIndexOfTokens)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRetryable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetryable).toInt()
          _tmpRetryable = _tmp_1 != 0
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          _item = SkillRunRow(_tmpId,_tmpSkillId,_tmpDate,_tmpAt,_tmpOk,_tmpResult,_tmpTokens,_tmpKind,_tmpRetryable,_tmpPurpose)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all runs of one skill in time order, read once. An unknown skill id gives an empty
   * list, not an error.
   */
  public override suspend fun runsOf(id: String): List<SkillRunRow> {
    // Same ordering as runs, so a caller can merge or compare the two lists without re-sorting.
    val _sql: String = "SELECT * FROM skill_runs WHERE skillId = ? ORDER BY at, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSkillId: Int = getColumnIndexOrThrow(_stmt, "skillId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfOk: Int = getColumnIndexOrThrow(_stmt, "ok")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfTokens: Int = getColumnIndexOrThrow(_stmt, "tokens")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRetryable: Int = getColumnIndexOrThrow(_stmt, "retryable")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _result: MutableList<SkillRunRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SkillRunRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSkillId: String
          _tmpSkillId = _stmt.getText(_columnIndexOfSkillId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpOk: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfOk).toInt()
          _tmpOk = _tmp != 0
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpTokens: Long
          _tmpTokens = _stmt.getLong(_columnIndexOfTokens)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRetryable: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetryable).toInt()
          _tmpRetryable = _tmp_1 != 0
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          _item = SkillRunRow(_tmpId,_tmpSkillId,_tmpDate,_tmpAt,_tmpOk,_tmpResult,_tmpTokens,_tmpKind,_tmpRetryable,_tmpPurpose)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns non-deleted memory events whose start lies in the window from start inclusive to end
   * exclusive and that were created after since and at or before until. The two ranges are
   * independent: with start 100, end 200, since 50 and until 80, an event starting at 150 and
   * created at 80 is returned, while one created at 50 or at 81 is not.
   */
  public override suspend fun events(
    start: Long,
    end: Long,
    since: Long,
    until: Long,
  ): List<MemoryEventEntity> {
    // The createdAt bounds are open below and closed above, so calls with consecutive windows,
    // where one call's until becomes the next call's since, pick up each created event exactly
    // once.
    val _sql: String = "SELECT * FROM memory_events WHERE deleted = 0 AND startAt >= ? AND startAt < ? AND createdAt > ? AND createdAt <= ? ORDER BY startAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four placeholders, bound in SQL order: start, end, since, until. Swapping any pair
        // changes which window each bound applies to without any error.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        _argIndex = 3
        _stmt.bindLong(_argIndex, since)
        _argIndex = 4
        _stmt.bindLong(_argIndex, until)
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
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          val _tmpImportant: Boolean
          // important, deleted and starred are stored as integers; any non-zero value reads as
          // true.
          _tmpImportant = _stmt.getLong(_columnIndexOfImportant).toInt() != 0
          val _tmpDeleted: Boolean
          // Every row here has deleted = 0 because of the WHERE clause, so this always reads
          // false; it is mapped anyway so the entity is complete.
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
          // Twenty-three values go to MemoryEventEntity by position, in the order the temporaries
          // were read; that order must match the constructor's parameter order.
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
   * Returns the distinct start times of non-deleted events created after since and at or before
   * until. Two events with the same startAt contribute one value. The query has no ORDER BY, so
   * the list order is not fixed.
   */
  public override suspend fun newEventStarts(since: Long, until: Long): List<Long> {
    // The createdAt window uses the same open-below, closed-above bounds as events, so a caller
    // can use these start times to decide which periods the same new events fall into.
    val _sql: String = "SELECT DISTINCT startAt FROM memory_events WHERE deleted = 0 AND createdAt > ? AND createdAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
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
   * Returns non-deleted, starred events whose starredAt is at least start, below end and not after
   * until, ordered by star time. The two upper bounds combine: with start 100, end 200 and until
   * 150, events starred from 100 through 150 are returned; with until 300, the limit is end, so
   * 199 is the last time included.
   */
  public override suspend fun starredEvents(
    start: Long,
    end: Long,
    until: Long,
  ): List<MemoryEventEntity> {
    // trimMargin strips each line's leading whitespace up to and including the bar, leaving a
    // two-line SQL string. Rows with a NULL starredAt fail every comparison and are never
    // returned.
    val _sql: String = """
        |SELECT * FROM memory_events WHERE deleted = 0 AND starred = 1
        |        AND starredAt >= ? AND starredAt < ? AND starredAt <= ? ORDER BY starredAt, id
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        _argIndex = 3
        // Three placeholders in SQL order: start for the lower bound, end for the exclusive upper
        // bound, until for the inclusive one.
        _stmt.bindLong(_argIndex, until)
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
            _tmpIntensity = _stmt.getLong(_columnIndexOfIntensity).toInt()
          }
          val _tmpImportant: Boolean
          _tmpImportant = _stmt.getLong(_columnIndexOfImportant).toInt() != 0
          val _tmpDeleted: Boolean
          // With deleted = 0 and starred = 1 in the WHERE clause, every returned row reads deleted
          // as false and starred as true.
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
   * Returns the live memory items attached to any of the given event ids, oldest first. Items that
   * are deleted, merged into another item or have status Ignored are left out. Each id in events
   * takes one bound parameter, so the list length must stay within SQLite's host-parameter limit.
   */
  public override suspend fun items(events: List<Long>): List<MemoryItemEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM memory_items WHERE deleted = 0 AND mergedInto IS NULL AND eventId IN (")
    val _inputSize: Int = events.size
    // Appends one question mark per list element, comma-separated; with three ids the clause reads
    // eventId IN (?,?,?). The SQL text is built per call because its length depends on the list.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The string is appended after the IN list closes, so the remaining conditions and the
    // ordering apply to all matched ids. The status test compares with the exact text Ignored;
    // other spellings or cases are not excluded.
    _stringBuilder.append(") AND status != 'Ignored' ORDER BY createdAt, id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding follows list order from position 1, matching the placeholders one for one;
        // duplicate ids in the list are harmless because IN matches each row once.
        for (_item: Long in events) {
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
        val _columnIndexOfDismissedDoneLinesJson: Int = getColumnIndexOrThrow(_stmt, "dismissedDoneLinesJson")
        val _columnIndexOfReminderVersion: Int = getColumnIndexOrThrow(_stmt, "reminderVersion")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStrongReminder: Int = getColumnIndexOrThrow(_stmt, "strongReminder")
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
          _item_1 = MemoryItemEntity(_tmpId,_tmpEventId,_tmpCategory,_tmpKind,_tmpContent,_tmpDueText,_tmpDueAt,_tmpWho,_tmpLineId,_tmpStatus,_tmpCreatedAt,_tmpDoneAt,_tmpStatusChangedAt,_tmpSortOrder,_tmpMergedInto,_tmpNoMerge,_tmpDeleted,_tmpEditedAt,_tmpDoneHintLineId,_tmpDoneHintAt,_tmpDismissedDoneLinesJson,_tmpReminderVersion,_tmpOrigin,_tmpSourceText,_tmpStrongReminder)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns live memory items that belong to no event and were created from start inclusive to end
   * exclusive, oldest first. Deleted, merged and Ignored items are left out, as in items, so
   * between them the two methods cover event-linked and standalone items under the same rules.
   */
  public override suspend fun standaloneItems(start: Long, end: Long): List<MemoryItemEntity> {
    // The half-open createdAt range lets adjacent windows such as 0 to 100 and 100 to 200 split
    // items without overlap: an item created at 100 falls only in the second.
    val _sql: String = "SELECT * FROM memory_items WHERE eventId IS NULL AND deleted = 0 AND mergedInto IS NULL AND status != 'Ignored' AND createdAt >= ? AND createdAt < ? ORDER BY createdAt, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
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
   * Returns transcript lines that start from start inclusive to end exclusive, belong to a segment
   * whose status is Done, and either belong to no event or to an event that is not deleted. Lines
   * are ordered by start time, then id.
   */
  public override suspend fun lines(start: Long, end: Long): List<TranscriptLineEntity> {
    // The inner join drops lines whose segment is missing or not Done. The left join keeps lines
    // with no event, where e.id is NULL, and the last condition then excludes only lines whose
    // event exists and is deleted. The l.* projection keeps the segment and event columns out of
    // the result, so the name lookups below find the line's own columns.
    val _sql: String = "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId LEFT JOIN memory_events e ON e.id = l.eventId WHERE s.status = 'Done' AND l.startAt >= ? AND l.startAt < ? AND (e.id IS NULL OR e.deleted = 0) ORDER BY l.startAt, l.id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        // Because only l.* is selected, names such as id, startAt and eventId resolve to the
        // transcript line's columns, not to the joined tables' columns of the same name.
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
            // speakerScore is read as a double and narrowed to Float, which can drop precision
            // stored beyond a float's range of digits.
            _tmpSpeakerScore = _stmt.getDouble(_columnIndexOfSpeakerScore).toFloat()
          }
          val _tmpSpeakerPersonId: Long?
          if (_stmt.isNull(_columnIndexOfSpeakerPersonId)) {
            _tmpSpeakerPersonId = null
          } else {
            _tmpSpeakerPersonId = _stmt.getLong(_columnIndexOfSpeakerPersonId)
          }
          val _tmpSpeakerManual: Boolean
          _tmpSpeakerManual = _stmt.getLong(_columnIndexOfSpeakerManual).toInt() != 0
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
          _item = TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every transcript line attached to any of the given event ids, ordered by start time
   * and then id. Unlike lines, it applies no segment status or event deletion filter, so the
   * caller gets lines of deleted events too if it passes their ids.
   */
  public override suspend fun eventLines(events: List<Long>): List<TranscriptLineEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is assembled per call because the IN list needs one placeholder per id; as with
    // items, the list length is bounded by SQLite's host-parameter limit.
    _stringBuilder.append("SELECT * FROM transcript_lines WHERE eventId IN (")
    val _inputSize: Int = events.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY startAt, id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in events) {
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
        val _columnIndexOfVoiceInputPendingUntil: Int = getColumnIndexOrThrow(_stmt, "voiceInputPendingUntil")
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
          _tmpSpeakerManual = _stmt.getLong(_columnIndexOfSpeakerManual).toInt() != 0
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
          _item_1 = TranscriptLineEntity(_tmpId,_tmpSegmentId,_tmpStartAt,_tmpEndAt,_tmpText,_tmpSpeakerTag,_tmpSpeakerName,_tmpEventId,_tmpDigestedAt,_tmpSpeakerScore,_tmpSpeakerPersonId,_tmpSpeakerManual,_tmpVoiceInputJson,_tmpVoiceInputPendingUntil,_tmpOriginalText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns reviews of type daily whose startDate is at or after start and whose endDate is at or
   * before end, ordered by startDate. A review is included only if it lies wholly inside the
   * range, not merely overlaps it.
   */
  public override suspend fun reviews(start: String, end: String): List<ReviewEntity> {
    // The dates are text and are compared as strings, so the bounds work only when the stored
    // strings sort in the same order as the dates they name, as fixed-width year-month-day strings
    // do.
    val _sql: String = "SELECT * FROM reviews WHERE type = 'daily' AND startDate >= ? AND endDate <= ? ORDER BY startDate"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, start)
        _argIndex = 2
        _stmt.bindText(_argIndex, end)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfBrief: Int = getColumnIndexOrThrow(_stmt, "brief")
        val _columnIndexOfSectionsJson: Int = getColumnIndexOrThrow(_stmt, "sectionsJson")
        val _columnIndexOfGeneratedAt: Int = getColumnIndexOrThrow(_stmt, "generatedAt")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _result: MutableList<ReviewEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStartDate: String
          _tmpStartDate = _stmt.getText(_columnIndexOfStartDate)
          val _tmpEndDate: String
          _tmpEndDate = _stmt.getText(_columnIndexOfEndDate)
          val _tmpBrief: String
          _tmpBrief = _stmt.getText(_columnIndexOfBrief)
          val _tmpSectionsJson: String
          _tmpSectionsJson = _stmt.getText(_columnIndexOfSectionsJson)
          val _tmpGeneratedAt: Long
          _tmpGeneratedAt = _stmt.getLong(_columnIndexOfGeneratedAt)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          _item = ReviewEntity(_tmpId,_tmpType,_tmpStartDate,_tmpEndDate,_tmpBrief,_tmpSectionsJson,_tmpGeneratedAt,_tmpModel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes one card by setting deletedAt to at inside a write transaction. The row stays in
   * the table, so dayRows still returns it while the other card reads stop showing it. An unknown
   * id updates nothing and raises no error.
   */
  public override suspend fun delete(id: Long, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE skill_cards SET deletedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // step runs the UPDATE; its return value is ignored because an UPDATE yields no result rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Permanently deletes the cards with the given ids in one write transaction, removing them from
   * every read including dayRows. It is protected, so only SkillDao and its subclasses can call
   * it. Ids that do not exist are skipped without error.
   */
  protected override suspend fun removeMerged(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM skill_cards WHERE id IN (")
    val _inputSize: Int = ids.size
    // One placeholder per id, as in items; the bind loop below must fill them in the same order
    // and count.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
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

  /**
   * Deletes runs whose at is earlier than before, but never any of the 500 runs with the highest
   * ids. With 800 runs of which 600 are older than before, only those older runs outside the top
   * 500 ids are removed, so at least 500 runs always survive whatever before is.
   */
  public override suspend fun trimRuns(before: Long) {
    // The subquery picks the 500 highest ids, not the 500 latest at values; the two orders agree
    // only while ids are assigned in the same order as at grows.
    val _sql: String = "DELETE FROM skill_runs WHERE at < ? AND id NOT IN (SELECT id FROM skill_runs ORDER BY id DESC LIMIT 500)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because no type converters are needed: every column maps directly to a
     * Long, Int, Boolean, Float or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
