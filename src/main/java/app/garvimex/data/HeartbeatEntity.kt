/*
 * Room row for one heartbeat, with its time, interval start, running flag and session.
 */
package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on at matches the time-window query in CaptureDao.
 */
@Entity(indices = [Index("at")])
data class HeartbeatEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val intervalStart: Long,
    val running: Boolean,
    val session: String,
)
