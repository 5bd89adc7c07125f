package app.garvimex.yuban.calendar

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Row in `yuban_calendar_map`: the link between an OpenMuse event and its
 * system calendar event row.
 */
@Entity(tableName = "yuban_calendar_map")
data class CalendarMapEntity(
    @PrimaryKey @ColumnInfo(name = "openmuse_id") val openmuseId: String,
    @ColumnInfo(name = "system_event_id") val systemEventId: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: String,
    val deleted: Boolean,
    val fingerprint: String,
    @ColumnInfo(name = "last_synced_at") val lastSyncedAt: Long,
)
