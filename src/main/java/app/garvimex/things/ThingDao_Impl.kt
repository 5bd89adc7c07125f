/*
 * Reads and writes the things, thing_records and thing_watch_state tables, and reads
 * transcript_lines, through Room's SQLite driver API. Each result row is mapped column by column
 * into a ThingRow, ThingRecordRow, ThingWatchState or TranscriptLineEntity. Writes go through
 * adapter fields built once per instance, and each write runs through performSuspending in a
 * read-write transaction. One-shot reads run read-only and outside a transaction. Observing calls
 * return Flows from createFlow, which re-run their query whenever a listed table changes. Every
 * query follows the same order: prepare a statement, bind arguments from index 1, resolve column
 * indices by name, step through the rows, and close the statement in a finally block.
 */
package app.garvimex.things

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements ThingDao over one RoomDatabase and keeps no mutable state of its own beyond the five
 * adapters. Consistency therefore lives entirely in the database, and every method gets its
 * connection from Room for the length of the call.
 */
@Suppress("UNCHECKED_CAST")
public class ThingDao_Impl(
  private val db: RoomDatabase,
) : ThingDao {
  /**
   * The insert adapters are created once and reused by every insert call. The INSERT statement and
   * the order in which entity fields bind to it live in the adapter classes, not in this file.
   */
  private val insertAdapterOfThingRow: EntityInsertAdapter<ThingRow> = ThingRowInsertAdapter()

  private val insertAdapterOfThingRecordRow: EntityInsertAdapter<ThingRecordRow> =
      ThingRecordRowInsertAdapter()

  private val insertAdapterOfThingWatchState: EntityInsertAdapter<ThingWatchState> =
      ThingWatchStateInsertAdapter()

  /**
   * The update adapters hold their own UPDATE statement and WHERE clause; this file only passes
   * them the entity to write.
   */
  private val updateAdapterOfThingRow: EntityDeleteOrUpdateAdapter<ThingRow> =
      ThingRowUpdateAdapter()

  private val updateAdapterOfThingRecordRow: EntityDeleteOrUpdateAdapter<ThingRecordRow> =
      ThingRecordRowUpdateAdapter()

  /**
   * Runs as a writer inside a transaction (read-only false, transaction true). Returns the rowid
   * that insertAndReturnId reports for the new things row. What happens on a key conflict depends
   * on the insert adapter's SQL.
   */
  public override suspend fun insert(row: ThingRow): Long = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfThingRow.insertAndReturnId(_connection, row)
  }

  /**
   * Same path as insert, but for thing_records. The returned id is the key that record(id),
   * deleteRecord(id) and clearSameAs(id) take.
   */
  public override suspend fun insertRecord(row: ThingRecordRow): Long = performSuspending(db, false,
      true) {
      _connection ->
    insertAdapterOfThingRecordRow.insertAndReturnId(_connection, row)
  }

  /**
   * Writes the watch-state row with an insert, not an update, and shares its name with the reading
   * state(), so the overload is picked by argument. Whether an existing row for the same slot is
   * replaced depends on the insert adapter's conflict handling. observeState and state() only read
   * slot 1, so a row written with any other slot is never seen by them.
   */
  public override suspend fun state(row: ThingWatchState): Unit = performSuspending(db, false, true) {
      _connection ->
    insertAdapterOfThingWatchState.insert(_connection, row)
  }

  /**
   * handle reports how many rows it changed, but that count is dropped here, so updating a
   * ThingRow whose row no longer exists finishes without error. Saving a row with deleted set to
   * true removes that thing from observeThings, allThings, thing and matching, because all four
   * filter on deleted = 0.
   */
  public override suspend fun update(row: ThingRow): Unit = performSuspending(db, false, true) {
      _connection ->
    updateAdapterOfThingRow.handle(_connection, row)
  }

  /**
   * Works like update but for thing_records. It is the write that changes a record's status, and
   * matching only looks at records whose status is 'Accepted'.
   */
  public override suspend fun updateRecord(row: ThingRecordRow): Unit = performSuspending(db, false,
      true) {
      _connection ->
    updateAdapterOfThingRecordRow.handle(_connection, row)
  }

  /**
   * Emits the non-deleted things, most recently updated first. id DESC breaks ties: two rows with
   * updatedAt 500 and ids 7 and 9 come out as 9, then 7. The Flow listens to things only, so a
   * change to thing_records alone never makes it re-query.
   */
  public override fun observeThings(): Flow<List<ThingRow>> {
    val _sql: String = "SELECT * FROM things WHERE deleted = 0 ORDER BY updatedAt DESC, id DESC"
    // The true argument runs each re-query inside a transaction. The block runs again on every
    // invalidation of things and builds a new list each time rather than patching the old one.
    return createFlow(db, true, arrayOf("things")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so it is released even when a column lookup throws or
      // a row fails to map.
      try {
        // Column indices are resolved once per query by name, before the row loop, so SELECT *
        // keeps working whatever the table's column order. A renamed or dropped column throws here
        // rather than reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<ThingRow> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: ThingRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // deleted is stored as an integer and any nonzero value means true. Because the WHERE
          // clause admits only deleted = 0, every ThingRow this query builds has deleted false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          // Arguments are positional, so they must follow ThingRow's parameter order. Adding a
          // column means adding both an index lookup above and an argument here.
          _item = ThingRow(_tmpId,_tmpName,_tmpAliasesJson,_tmpOwner,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every record, newest at first with id breaking ties. There is no status filter and no
   * check on the owning thing, so records of any status appear, including those with a null
   * thingId or a soft-deleted thing. The Flow listens only to thing_records.
   */
  public override fun observeRecords(): Flow<List<ThingRecordRow>> {
    val _sql: String = "SELECT * FROM thing_records ORDER BY at DESC, id DESC"
    return createFlow(db, true, arrayOf("thing_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThingId: Int = getColumnIndexOrThrow(_stmt, "thingId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfPlace: Int = getColumnIndexOrThrow(_stmt, "place")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfExplicit: Int = getColumnIndexOrThrow(_stmt, "explicit")
        val _columnIndexOfSameAsId: Int = getColumnIndexOrThrow(_stmt, "sameAsId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        // A fresh list is built on each emission, so a collector can keep an earlier list without
        // it changing underneath.
        val _result: MutableList<ThingRecordRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ThingRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpThingId: Long?
          if (_stmt.isNull(_columnIndexOfThingId)) {
            _tmpThingId = null
          } else {
            _tmpThingId = _stmt.getLong(_columnIndexOfThingId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpPlace: String?
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpExplicit: Boolean
          val _tmp: Int
          // explicit is stored as an integer; any nonzero value maps to true and 0 maps to false.
          _tmp = _stmt.getLong(_columnIndexOfExplicit).toInt()
          _tmpExplicit = _tmp != 0
          val _tmpSameAsId: Long?
          if (_stmt.isNull(_columnIndexOfSameAsId)) {
            _tmpSameAsId = null
          } else {
            _tmpSameAsId = _stmt.getLong(_columnIndexOfSameAsId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAcceptedAt: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedAt)) {
            _tmpAcceptedAt = null
          } else {
            _tmpAcceptedAt = _stmt.getLong(_columnIndexOfAcceptedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          // All 17 arguments are positional and must stay in ThingRecordRow's parameter order. In
          // particular, thingId, sourceLineId and sameAsId are all nullable Longs, so swapping two
          // of them would still compile.
          _item = ThingRecordRow(_tmpId,_tmpThingId,_tmpName,_tmpAction,_tmpPlace,_tmpWho,_tmpOwner,_tmpAt,_tmpSourceLineId,_tmpSourceText,_tmpStatus,_tmpOrigin,_tmpExplicit,_tmpSameAsId,_tmpCreatedAt,_tmpAcceptedAt,_tmpAliasesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL and ordering as observeThings. It fits places that need a
   * single snapshot rather than a Flow that keeps re-querying.
   */
  public override suspend fun allThings(): List<ThingRow> {
    val _sql: String = "SELECT * FROM things WHERE deleted = 0 ORDER BY updatedAt DESC, id DESC"
    // true, false means read-only and no wrapping transaction; a single SELECT already sees one
    // consistent state.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<ThingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ThingRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = ThingRow(_tmpId,_tmpName,_tmpAliasesJson,_tmpOwner,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of observeRecords, with the same SQL and order: every record of every
   * status.
   */
  public override suspend fun allRecords(): List<ThingRecordRow> {
    val _sql: String = "SELECT * FROM thing_records ORDER BY at DESC, id DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThingId: Int = getColumnIndexOrThrow(_stmt, "thingId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfPlace: Int = getColumnIndexOrThrow(_stmt, "place")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfExplicit: Int = getColumnIndexOrThrow(_stmt, "explicit")
        val _columnIndexOfSameAsId: Int = getColumnIndexOrThrow(_stmt, "sameAsId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        val _result: MutableList<ThingRecordRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ThingRecordRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpThingId: Long?
          if (_stmt.isNull(_columnIndexOfThingId)) {
            _tmpThingId = null
          } else {
            _tmpThingId = _stmt.getLong(_columnIndexOfThingId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpPlace: String?
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpExplicit: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExplicit).toInt()
          _tmpExplicit = _tmp != 0
          val _tmpSameAsId: Long?
          if (_stmt.isNull(_columnIndexOfSameAsId)) {
            _tmpSameAsId = null
          } else {
            _tmpSameAsId = _stmt.getLong(_columnIndexOfSameAsId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAcceptedAt: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedAt)) {
            _tmpAcceptedAt = null
          } else {
            _tmpAcceptedAt = _stmt.getLong(_columnIndexOfAcceptedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          _item = ThingRecordRow(_tmpId,_tmpThingId,_tmpName,_tmpAction,_tmpPlace,_tmpWho,_tmpOwner,_tmpAt,_tmpSourceLineId,_tmpSourceText,_tmpStatus,_tmpOrigin,_tmpExplicit,_tmpSameAsId,_tmpCreatedAt,_tmpAcceptedAt,_tmpAliasesJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no row has this id and when the row exists but is soft-deleted, so this
   * call alone cannot tell the two cases apart.
   */
  public override suspend fun thing(id: Long): ThingRow? {
    val _sql: String = "SELECT * FROM things WHERE id = ? AND deleted = 0"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indices start at 1, so the single placeholder is index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: ThingRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // The WHERE clause requires deleted = 0, so this is always false here.
          _tmpDeleted = _tmp != 0
          _result = ThingRow(_tmpId,_tmpName,_tmpAliasesJson,_tmpOwner,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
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
   * Unlike thing(id), there is no deleted filter. Any record with this id is returned, even one
   * whose thing has been soft-deleted.
   */
  public override suspend fun record(id: Long): ThingRecordRow? {
    val _sql: String = "SELECT * FROM thing_records WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThingId: Int = getColumnIndexOrThrow(_stmt, "thingId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfPlace: Int = getColumnIndexOrThrow(_stmt, "place")
        val _columnIndexOfWho: Int = getColumnIndexOrThrow(_stmt, "who")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfSourceLineId: Int = getColumnIndexOrThrow(_stmt, "sourceLineId")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfExplicit: Int = getColumnIndexOrThrow(_stmt, "explicit")
        val _columnIndexOfSameAsId: Int = getColumnIndexOrThrow(_stmt, "sameAsId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfAcceptedAt: Int = getColumnIndexOrThrow(_stmt, "acceptedAt")
        val _columnIndexOfAliasesJson: Int = getColumnIndexOrThrow(_stmt, "aliasesJson")
        val _result: ThingRecordRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpThingId: Long?
          if (_stmt.isNull(_columnIndexOfThingId)) {
            _tmpThingId = null
          } else {
            _tmpThingId = _stmt.getLong(_columnIndexOfThingId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpPlace: String?
          if (_stmt.isNull(_columnIndexOfPlace)) {
            _tmpPlace = null
          } else {
            _tmpPlace = _stmt.getText(_columnIndexOfPlace)
          }
          val _tmpWho: String?
          if (_stmt.isNull(_columnIndexOfWho)) {
            _tmpWho = null
          } else {
            _tmpWho = _stmt.getText(_columnIndexOfWho)
          }
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpSourceLineId: Long?
          if (_stmt.isNull(_columnIndexOfSourceLineId)) {
            _tmpSourceLineId = null
          } else {
            _tmpSourceLineId = _stmt.getLong(_columnIndexOfSourceLineId)
          }
          val _tmpSourceText: String?
          if (_stmt.isNull(_columnIndexOfSourceText)) {
            _tmpSourceText = null
          } else {
            _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpExplicit: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExplicit).toInt()
          _tmpExplicit = _tmp != 0
          val _tmpSameAsId: Long?
          if (_stmt.isNull(_columnIndexOfSameAsId)) {
            _tmpSameAsId = null
          } else {
            _tmpSameAsId = _stmt.getLong(_columnIndexOfSameAsId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpAcceptedAt: Long?
          if (_stmt.isNull(_columnIndexOfAcceptedAt)) {
            _tmpAcceptedAt = null
          } else {
            _tmpAcceptedAt = _stmt.getLong(_columnIndexOfAcceptedAt)
          }
          val _tmpAliasesJson: String
          _tmpAliasesJson = _stmt.getText(_columnIndexOfAliasesJson)
          _result = ThingRecordRow(_tmpId,_tmpThingId,_tmpName,_tmpAction,_tmpPlace,_tmpWho,_tmpOwner,_tmpAt,_tmpSourceLineId,_tmpSourceText,_tmpStatus,_tmpOrigin,_tmpExplicit,_tmpSameAsId,_tmpCreatedAt,_tmpAcceptedAt,_tmpAliasesJson)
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
   * Watches the single watch-state row stored under slot 1, and emits null while that row does not
   * exist, for example before the first state(row) write. It is created with the transaction flag
   * false, unlike observeThings and observeRecords.
   */
  public override fun observeState(): Flow<ThingWatchState?> {
    val _sql: String = "SELECT * FROM thing_watch_state WHERE slot = 1"
    return createFlow(db, false, arrayOf("thing_watch_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfWatermark: Int = getColumnIndexOrThrow(_stmt, "watermark")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfFailedEnd: Int = getColumnIndexOrThrow(_stmt, "failedEnd")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: ThingWatchState?
        if (_stmt.step()) {
          val _tmpSlot: Int
          val _tmp: Int
          // slot is read as a Long and narrowed to Int.
          _tmp = _stmt.getLong(_columnIndexOfSlot).toInt()
          _tmpSlot = _tmp
          val _tmpWatermark: Long
          _tmpWatermark = _stmt.getLong(_columnIndexOfWatermark)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          // enabled is stored as an integer; any nonzero value means true.
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpFailedEnd: Long?
          if (_stmt.isNull(_columnIndexOfFailedEnd)) {
            _tmpFailedEnd = null
          } else {
            _tmpFailedEnd = _stmt.getLong(_columnIndexOfFailedEnd)
          }
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _result = ThingWatchState(_tmpSlot,_tmpWatermark,_tmpEnabled,_tmpRevision,_tmpFailedEnd,_tmpFailures)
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
   * One-shot read of the slot 1 row. Returns null when the row is missing, so callers must handle
   * the not-yet-written case.
   */
  public override suspend fun state(): ThingWatchState? {
    val _sql: String = "SELECT * FROM thing_watch_state WHERE slot = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfWatermark: Int = getColumnIndexOrThrow(_stmt, "watermark")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfFailedEnd: Int = getColumnIndexOrThrow(_stmt, "failedEnd")
        val _columnIndexOfFailures: Int = getColumnIndexOrThrow(_stmt, "failures")
        val _result: ThingWatchState?
        if (_stmt.step()) {
          val _tmpSlot: Int
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSlot).toInt()
          _tmpSlot = _tmp
          val _tmpWatermark: Long
          _tmpWatermark = _stmt.getLong(_columnIndexOfWatermark)
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          val _tmpRevision: Long
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision)
          val _tmpFailedEnd: Long?
          if (_stmt.isNull(_columnIndexOfFailedEnd)) {
            _tmpFailedEnd = null
          } else {
            _tmpFailedEnd = _stmt.getLong(_columnIndexOfFailedEnd)
          }
          val _tmpFailures: Int
          _tmpFailures = _stmt.getLong(_columnIndexOfFailures).toInt()
          _result = ThingWatchState(_tmpSlot,_tmpWatermark,_tmpEnabled,_tmpRevision,_tmpFailedEnd,_tmpFailures)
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
   * MAX over an empty table still returns one row, holding NULL, which COALESCE turns into 0. An
   * empty transcript_lines therefore returns 0, and the else branch also returns 0 if no row comes
   * back at all. Since batch requires id > after, 0 works directly as a starting point for it.
   */
  public override suspend fun maxLineId(): Long {
    val _sql: String = "SELECT COALESCE(MAX(id), 0) FROM transcript_lines"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // The aggregate has exactly one column, so it is read by position 0 with no name lookup.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest line id whose startAt is strictly below before, or 0 if none qualifies.
   * Example: lines (id 5, startAt 100) and (id 6, startAt 200) with before = 200 give 5, because
   * the line starting exactly at 200 is excluded. The result is chosen by id, so if ids and
   * startAt values disagree in order, the answer is still the largest qualifying id, not the
   * latest-starting line.
   */
  public override suspend fun maxLineIdBefore(before: Long): Long {
    val _sql: String = "SELECT COALESCE(MAX(id), 0) FROM transcript_lines WHERE startAt < ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // before is compared with startAt, a time column, not with an id.
        _stmt.bindLong(_argIndex, before)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 80 lines with after < id <= until, in ascending id order. It applies none of the
   * import, media or deleted-event filters that eligible applies. Example: after = 100 and until =
   * 500 with every id present gives ids 101 to 180; passing 180 as after on the next call
   * continues from 181. An empty list means no lines remain in the range.
   */
  public override suspend fun batch(after: Long, until: Long): List<TranscriptLineEntity> {
    // LIMIT 80 is applied in SQL, so a wide range never loads more than 80 entities in one call.
    val _sql: String = "SELECT * FROM transcript_lines WHERE id > ? AND id <= ? ORDER BY id LIMIT 80"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, after)
        // after fills the lower bound and until the upper. If after >= until the range is empty
        // and the list comes back empty.
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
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
            // speakerScore is read as a double and narrowed to Float, which drops any precision a
            // Float cannot hold.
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
          // speakerManual is stored as an integer; any nonzero value means true.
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
          // The 15 arguments are positional and must follow TranscriptLineEntity's parameter
          // order; many neighbouring ones share a type, so a swap would still compile.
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
   * From the given ids, returns only the lines that pass three filters. First, the line's segment
   * must have a sourceId other than 'import'. Second, the segment must have no env_sounds row that
   * is not reported wrong and is marked media or has verdict 'Media'. Third, the line's eventId
   * must not name a memory_events row with deleted = 1. Ids that do not exist or that fail a
   * filter are simply absent from the result, which comes back in ascending id order.
   */
  public override suspend fun eligible(ids: List<Long>): List<TranscriptLineEntity> {
    // The SQL is assembled per call because the IN list needs exactly one placeholder per id.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE l.id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes ids.size comma-separated question marks. With an empty list it
    // writes none, and SQLite treats an empty IN list as matching no row, so the result is then
    // empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The newline strings only affect how the SQL text is laid out, not what it means.
    _stringBuilder.append(" AND s.sourceId != 'import' AND NOT EXISTS")
    _stringBuilder.append("\n")
    // An env_sounds row with reportedWrong = 1 never excludes anything, even if it says media. A
    // single unreported media row on a segment excludes every line in that segment.
    _stringBuilder.append("    (SELECT 1 FROM env_sounds e WHERE e.segmentId = l.segmentId AND e.reportedWrong = 0 AND (e.markMedia = 1 OR e.verdict = 'Media'))")
    _stringBuilder.append("\n")
    // A line whose eventId is null passes this test, because e.id = NULL is never true and NOT
    // EXISTS therefore holds.
    _stringBuilder.append("    AND NOT EXISTS (SELECT 1 FROM memory_events e WHERE e.id = l.eventId AND e.deleted = 1) ORDER BY l.id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order to placeholders 1 through n, the same count appendPlaceholders
        // wrote. An id listed twice is bound twice, but its line is still returned once, since IN
        // tests each row only once.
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
          // Same positional order as in batch; the two mappings must change together if the entity
          // changes.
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
   * Returns up to 20 lines whose id is at or below before, newest id first, under the same three
   * filters as eligible; reverse the list to get reading order. Here before is a line id and the
   * bound is inclusive, whereas in maxLineIdBefore it is a startAt time and the bound is strict.
   * Example: before = 50 with every line passing gives ids 50 down to 31.
   */
  public override suspend fun context(before: Long): List<TranscriptLineEntity> {
    // Filtered-out lines are skipped before LIMIT counts rows, so when some are excluded the 20
    // results reach further back than before minus 19.
    val _sql: String = "SELECT l.* FROM transcript_lines l JOIN segments s ON s.id = l.segmentId WHERE l.id <= ? AND s.sourceId != 'import' AND NOT EXISTS\n    (SELECT 1 FROM env_sounds e WHERE e.segmentId = l.segmentId AND e.reportedWrong = 0 AND (e.markMedia = 1 OR e.verdict = 'Media'))\n    AND NOT EXISTS (SELECT 1 FROM memory_events e WHERE e.id = l.eventId AND e.deleted = 1) ORDER BY l.id DESC LIMIT 20"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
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
   * Emits the ids of non-deleted things that match pattern in any of five ways: the thing's name,
   * its aliasesJson text, the place or who of its latest accepted record, or the place of its
   * latest accepted 'Placed' record. The pattern is used as given, so the caller must add
   * wildcards itself and escape literal % or _ with a backslash.
   */
  public override fun matching(pattern: String): Flow<List<Long>> {
    // "Latest" means highest at, then highest id, among records with status 'Accepted'. Example: a
    // thing with an accepted Placed record at place kitchen (at 10) and a later accepted record of
    // another action with a null place (at 20). The pattern %kitchen% fails the first branch,
    // because the latest record's place is null, but matches the second, because the latest Placed
    // record's place is kitchen.
    val _sql: String = "SELECT t.id FROM things t WHERE t.deleted = 0 AND (t.name LIKE ? ESCAPE '\\' OR\n        t.aliasesJson LIKE ? ESCAPE '\\' OR EXISTS (SELECT 1 FROM thing_records r WHERE r.thingId = t.id AND r.status = 'Accepted'\n        AND ((r.id = (SELECT id FROM thing_records WHERE thingId = t.id AND status = 'Accepted' ORDER BY at DESC, id DESC LIMIT 1)\n        AND (r.place LIKE ? ESCAPE '\\' OR r.who LIKE ? ESCAPE '\\')) OR\n        (r.id = (SELECT id FROM thing_records WHERE thingId = t.id AND status = 'Accepted' AND action = 'Placed' ORDER BY at DESC, id DESC LIMIT 1)\n        AND r.place LIKE ? ESCAPE '\\'))))"
    // Listens to both things and thing_records, so editing a thing or adding, accepting or
    // deleting a record re-runs the match. Each re-query runs outside a transaction.
    return createFlow(db, false, arrayOf("things", "thing_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same pattern fills all five placeholders, in SQL order: name, aliasesJson, latest
        // record place, latest record who, latest Placed place.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 2
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 3
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 4
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 5
        _stmt.bindText(_argIndex, pattern)
        val _result: MutableList<Long> = mutableListOf()
        // Only t.id is selected, so it is read by position 0. There is no ORDER BY, so the order
        // of ids is whatever SQLite produces.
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
   * Deletes one record by its own id in its own read-write transaction. Records whose sameAsId
   * names it are left untouched; clearSameAs(id) handles those. Calling the two separately uses
   * two transactions, so another reader may observe the state between them.
   */
  public override suspend fun deleteRecord(id: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM thing_records WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // step executes the DELETE once. No row count is read, so deleting an id that does not exist
      // is not an error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Despite the parameter's name, id is compared with thingId, so this removes every record of one
   * thing; records with a null thingId are never matched. The things row is not touched, and
   * sameAsId links that other records hold to the deleted records are not cleared.
   */
  public override suspend fun deleteRecords(id: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM thing_records WHERE thingId = ?"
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
   * Sets sameAsId to NULL on every record that points at id. For example, records 12 and 15 with
   * sameAsId = 7 both end up null after clearSameAs(7), while record 7 itself is unchanged. Used
   * together with deleteRecord(7), it leaves no record referring to the removed one.
   */
  public override suspend fun clearSameAs(id: Long): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE thing_records SET sameAsId = NULL WHERE sameAsId = ?"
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
   * Room reads this list of type converter classes. It is empty because every mapped field above
   * is read directly from the statement as a Long, Int, Float, Boolean or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
