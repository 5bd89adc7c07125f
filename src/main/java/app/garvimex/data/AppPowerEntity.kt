package app.garvimex.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One power sample of the app itself: cumulative CPU, network and microphone counters of a capture
 * session, read at [at]. Indexed on at for the time-range query; id 0 is auto-assigned.
 */
@Entity(tableName = "app_power", indices = [Index("at")])
data class AppPowerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val elapsedMs: Long,
    val session: String,
    val cpuMs: Long,
    val txBytes: Long,
    val rxBytes: Long,
    val micMs: Long,
    val charging: Boolean?,
    val chargeEpoch: Long,
    val capacityMah: Double,
)
