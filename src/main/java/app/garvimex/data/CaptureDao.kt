/*
 * Inserts capture rows and reads each kind back for a time window as a Flow, which Room re-emits
 * whenever the table changes. Every read returns its rows in ascending time order.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CaptureDao {

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun heartbeat(row: HeartbeatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun segment(row: SegmentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun event(row: EventEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun battery(row: BatteryEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun appPower(row: AppPowerEntity)

    /**
     * BETWEEN includes both bounds, so a heartbeat exactly at start or end is returned.
     */
    @Query("SELECT * FROM heartbeat WHERE at BETWEEN :start AND :end ORDER BY at ASC")
    fun heartbeats(start: Long, end: Long): Flow<List<HeartbeatEntity>>

    /**
     * This is an overlap test, so a segment spanning 5–15 is returned for the window 10–20 even
     * though it starts earlier.
     */
    @Query("SELECT * FROM segment WHERE localStart <= :end AND localEnd >= :start ORDER BY localStart ASC")
    fun segments(start: Long, end: Long): Flow<List<SegmentEntity>>

    @Query("SELECT * FROM event WHERE at BETWEEN :start AND :end ORDER BY at ASC")
    fun events(start: Long, end: Long): Flow<List<EventEntity>>

    @Query("SELECT * FROM battery WHERE at BETWEEN :start AND :end ORDER BY at ASC")
    fun batteries(start: Long, end: Long): Flow<List<BatteryEntity>>

    @Query("SELECT * FROM appPower WHERE at BETWEEN :start AND :end ORDER BY at ASC")
    fun appPowerSamples(start: Long, end: Long): Flow<List<AppPowerEntity>>

}
