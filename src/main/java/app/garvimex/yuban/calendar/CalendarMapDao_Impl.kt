/*
 * Implements the map DAO by binding SQL by hand against a RoomDatabase connection. Every method
 * runs its statement inside performBlocking, with reads flagged read-only and writes run inside a
 * transaction. Each method closes its prepared statement in a finally block, so it is released
 * even when a column lookup or step throws. Rows are rebuilt field by field into
 * CalendarMapEntity, with the deleted flag stored as the integer 0 or 1.
 */
package app.garvimex.yuban.calendar

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class CalendarMapDao_Impl(
  __db: RoomDatabase,
) : CalendarMapDao {
  private val __db: RoomDatabase

  /**
   * Built once in init. Its six placeholders must stay in the same order as the column list in
   * createQuery, because bind fills them by position.
   */
  private val __insertAdapterOfCalendarMapEntity: EntityInsertAdapter<CalendarMapEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCalendarMapEntity = object : EntityInsertAdapter<CalendarMapEntity>() {
      // INSERT OR REPLACE gives upsert its meaning: when a row with the same openmuse_id primary
      // key already exists, the new row takes its place.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `yuban_calendar_map` (`openmuse_id`,`system_event_id`,`updated_at`,`deleted`,`fingerprint`,`last_synced_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CalendarMapEntity) {
        statement.bindText(1, entity.openmuseId)
        statement.bindLong(2, entity.systemEventId)
        statement.bindText(3, entity.updatedAt)
        // SQLite has no boolean type, so deleted is written as 1 for true and 0 for false; the
        // readers below turn it back with != 0.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.fingerprint)
        statement.bindLong(6, entity.lastSyncedAt)
      }
    }
  }

  /**
   * This is the write path: read-only is false and the insert runs inside a transaction.
   */
  public override fun upsert(row: CalendarMapEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfCalendarMapEntity.insert(_connection, row)
  }

  public override fun all(): List<CalendarMapEntity> {
    val _sql: String = "SELECT * FROM yuban_calendar_map"
    // This is the read path: read-only is set and no transaction is used. The lambda's value
    // becomes the method's return value.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once, before stepping. Each lookup throws if the
        // column is absent from the result, so a renamed column fails here instead of reading the
        // wrong field.
        val _columnIndexOfOpenmuseId: Int = getColumnIndexOrThrow(_stmt, "openmuse_id")
        val _columnIndexOfSystemEventId: Int = getColumnIndexOrThrow(_stmt, "system_event_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "last_synced_at")
        val _result: MutableList<CalendarMapEntity> = mutableListOf()
        // Each step() advances one row and returns false after the last one, so an empty table
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: CalendarMapEntity
          val _tmpOpenmuseId: String
          _tmpOpenmuseId = _stmt.getText(_columnIndexOfOpenmuseId)
          val _tmpSystemEventId: Long
          _tmpSystemEventId = _stmt.getLong(_columnIndexOfSystemEventId)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true: for example, 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpLastSyncedAt: Long
          _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          _item = CalendarMapEntity(_tmpOpenmuseId,_tmpSystemEventId,_tmpUpdatedAt,_tmpDeleted,_tmpFingerprint,_tmpLastSyncedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun get(id: String): CalendarMapEntity? {
    val _sql: String = "SELECT * FROM yuban_calendar_map WHERE openmuse_id = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id fills the single placeholder at position 1 and must be bound before step()
        // executes the query.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfOpenmuseId: Int = getColumnIndexOrThrow(_stmt, "openmuse_id")
        val _columnIndexOfSystemEventId: Int = getColumnIndexOrThrow(_stmt, "system_event_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "last_synced_at")
        // Left null when step() finds no row, so an unknown id returns null instead of throwing.
        val _result: CalendarMapEntity?
        if (_stmt.step()) {
          val _tmpOpenmuseId: String
          _tmpOpenmuseId = _stmt.getText(_columnIndexOfOpenmuseId)
          val _tmpSystemEventId: Long
          _tmpSystemEventId = _stmt.getLong(_columnIndexOfSystemEventId)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpLastSyncedAt: Long
          _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          _result = CalendarMapEntity(_tmpOpenmuseId,_tmpSystemEventId,_tmpUpdatedAt,_tmpDeleted,_tmpFingerprint,_tmpLastSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun bySystemId(systemId: Long): CalendarMapEntity? {
    // The deleted = 0 filter hides soft-deleted links, so a system event whose only mapping is
    // marked deleted returns null. LIMIT 1 keeps only the first match when several live rows share
    // the same system id.
    val _sql: String = "SELECT * FROM yuban_calendar_map WHERE system_event_id = ? AND deleted = 0 LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, systemId)
        val _columnIndexOfOpenmuseId: Int = getColumnIndexOrThrow(_stmt, "openmuse_id")
        val _columnIndexOfSystemEventId: Int = getColumnIndexOrThrow(_stmt, "system_event_id")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfFingerprint: Int = getColumnIndexOrThrow(_stmt, "fingerprint")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "last_synced_at")
        val _result: CalendarMapEntity?
        if (_stmt.step()) {
          val _tmpOpenmuseId: String
          _tmpOpenmuseId = _stmt.getText(_columnIndexOfOpenmuseId)
          val _tmpSystemEventId: Long
          _tmpSystemEventId = _stmt.getLong(_columnIndexOfSystemEventId)
          val _tmpUpdatedAt: String
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpFingerprint: String
          _tmpFingerprint = _stmt.getText(_columnIndexOfFingerprint)
          val _tmpLastSyncedAt: Long
          _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          _result = CalendarMapEntity(_tmpOpenmuseId,_tmpSystemEventId,_tmpUpdatedAt,_tmpDeleted,_tmpFingerprint,_tmpLastSyncedAt)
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
   * Removes every mapping row in one statement; the table itself remains.
   */
  public override fun clear() {
    val _sql: String = "DELETE FROM yuban_calendar_map"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() executes the DELETE. Its boolean result is ignored because DELETE
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because all six columns map directly to text, integer or
     * boolean-as-integer values, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
