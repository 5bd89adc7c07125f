package app.garvimex.envsound

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import app.garvimex.data.MemoryEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EnvSoundDao {
    @Insert
    suspend fun insert(row: EnvSoundRow)

    /**
     * This looks up the row id, while the updates below key on segmentId.
     */
    @Query("SELECT * FROM env_sound WHERE id = :id")
    suspend fun get(id: Long): EnvSoundRow?

    @Query("SELECT * FROM env_sound ORDER BY startAt")
    fun observe(): Flow<List<EnvSoundRow>>

    /** Queues the segment for a fresh worker pass. */
    @Query(
        "UPDATE env_sound SET uiVerdict = NULL, uiVerdictModel = NULL, uiBreakdown = NULL, " +
            "processState = 'pending', attempts = 0, modelOptOut = 0 WHERE segmentId = :id",
    )
    /**
     * It returns the number of rows changed, so 0 means the segment has no row.
     */
    suspend fun requeue(id: Long): Int

    /** Queues the segment for a fresh worker pass that treats it as media, published as a
     *  user override. */
    @Query(
        "UPDATE env_sound SET uiVerdict = NULL, uiVerdictModel = NULL, uiBreakdown = NULL, " +
            "processState = 'pending', attempts = 0, modelOptOut = 1, userOverride = 1 " +
            "WHERE segmentId = :id",
    )
    suspend fun requeueCorrection(id: Long): Int

    /** Clears the user override on the segment. */
    @Query("UPDATE env_sound SET userOverride = 0 WHERE segmentId = :id")
    suspend fun restored(id: Long)

    /** Marks the segment's verdict as reported wrong and sets it to Small. */
    @Query(
        "UPDATE env_sound SET uiVerdict = 'Small', uiVerdictModel = NULL, uiBreakdown = NULL, " +
            "reportedWrong = 1 WHERE segmentId = :id",
    )
    /**
     * It does not requeue, and processState is left as it was.
     */
    suspend fun wrong(id: Long)

    @Query(
        "SELECT EXISTS(SELECT 1 FROM env_sound WHERE uiVerdict = 'Media' AND " +
            "reportedWrong = 0 AND startAt < :end AND endAt > :start)",
    )
    /**
     * Overlap is half-open, and rows reported wrong never count as media.
     */
    suspend fun media(start: Long, end: Long): Boolean

    @Query("SELECT * FROM memory_event ORDER BY startAt")
    fun events(): Flow<List<MemoryEventEntity>>
}
