/*
 * Concrete Room database for the single yuban_calendar_map table at schema version 1, with no
 * migrations or auto-migrations. createOpenDelegate supplies the open hooks: createAllTables
 * builds the table and writes the master identity row, and onValidateSchema compares the expected
 * columns with the ones TableInfo.read finds. The same table name is passed to the invalidation
 * tracker and to clearAllTables. map() hands out one lazily built CalendarMapDao_Impl.
 */
package app.garvimex.yuban.calendar

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class YuBanCalendarDatabase_Impl : YuBanCalendarDatabase() {
  /**
   * lazy builds the DAO on the first map() call and returns that same instance afterwards; its
   * default mode is synchronized, so concurrent first calls still get one DAO.
   */
  private val _calendarMapDao: Lazy<CalendarMapDao> = lazy {
    CalendarMapDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string is the same one createAllTables writes into room_master_table, so
    // those two strings have to change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d03bc207222f8c825a147f4f33f105c2", "7f32121e5ae925b4f2ebaa3d644b9793") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // All six columns are NOT NULL, and openmuse_id alone is the primary key, so each openmuse
        // id has at most one mapping row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `yuban_calendar_map` (`openmuse_id` TEXT NOT NULL, `system_event_id` INTEGER NOT NULL, `updated_at` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `fingerprint` TEXT NOT NULL, `last_synced_at` INTEGER NOT NULL, PRIMARY KEY(`openmuse_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single master row even if this statement runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd03bc207222f8c825a147f4f33f105c2')")
      }

      // Drops only the mapping table; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `yuban_calendar_map`")
      }

      // Starts invalidation tracking on this connection so that observers are told about writes to
      // yuban_calendar_map.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsYubanCalendarMap: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null, primary-key position and default.
        // openmuse_id has position 1 as the only key column; every other column has 0.
        _columnsYubanCalendarMap.put("openmuse_id", TableInfo.Column("openmuse_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanCalendarMap.put("system_event_id", TableInfo.Column("system_event_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanCalendarMap.put("updated_at", TableInfo.Column("updated_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanCalendarMap.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanCalendarMap.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsYubanCalendarMap.put("last_synced_at", TableInfo.Column("last_synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysYubanCalendarMap: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesYubanCalendarMap: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoYubanCalendarMap: TableInfo = TableInfo("yuban_calendar_map", _columnsYubanCalendarMap, _foreignKeysYubanCalendarMap, _indicesYubanCalendarMap)
        val _existingYubanCalendarMap: TableInfo = TableInfo.read(connection, "yuban_calendar_map")
        // Any difference in columns, types, nullability, key positions, foreign keys or indices
        // fails the open. The failure message prints the Expected and Found table descriptions.
        if (!_infoYubanCalendarMap.equals(_existingYubanCalendarMap)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |yuban_calendar_map(app.garvimex.yuban.calendar.CalendarMapEntity).
              | Expected:
              |""".trimMargin() + _infoYubanCalendarMap + """
              |
              | Found:
              |""".trimMargin() + _existingYubanCalendarMap)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * With no shadow tables and no views, yuban_calendar_map is the only observed table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "yuban_calendar_map")
  }

  public override fun clearAllTables() {
    super.performClear(false, "yuban_calendar_map")
  }

  /**
   * Registers the converter classes that CalendarMapDao_Impl.getRequiredConverters reports for
   * CalendarMapDao.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CalendarMapDao::class, CalendarMapDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, in line with the empty spec set above; at version 1 there is nothing to
   * migrate.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun map(): CalendarMapDao = _calendarMapDao.value
}
