/*
 * Declares the Room queries over yuban_calendar_map, keyed by openmuse_id: upsert replaces any row
 * with the same key, and lookups can go by either the OpenMuse id or the system event id.
 */
package app.garvimex.yuban.calendar

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CalendarMapDao {
    /**
     * REPLACE overwrites the existing row that shares this openmuse_id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(row: CalendarMapEntity)

    @Query("SELECT * FROM yuban_calendar_map")
    fun all(): List<CalendarMapEntity>

    @Query("SELECT * FROM yuban_calendar_map WHERE openmuse_id = :id LIMIT 1")
    fun get(id: String): CalendarMapEntity?

    @Query("SELECT * FROM yuban_calendar_map WHERE system_event_id = :systemId AND deleted = 0 LIMIT 1")
    fun bySystemId(systemId: Long): CalendarMapEntity?

    @Query("DELETE FROM yuban_calendar_map")
    fun clear()
}
