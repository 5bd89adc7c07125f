/*
 * Room row for one timestamped event, with optional battery state.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * gapStart and gapEnd default to null and are set only for events that carry a range.
 */
@Entity(indices = [Index("at")])
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val type: String,
    val detail: String?,
    val batteryPercent: Int?,
    val charging: Boolean?,
    val gapStart: Long? = null,
    val gapEnd: Long? = null,
)
