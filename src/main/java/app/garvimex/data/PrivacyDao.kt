/*
 * Room queries that read segment recordings and delete rows across several tables, matched by an
 * event id, a row id or a sourceEnd value, plus a queue of file paths for cleanup. Each delete
 * runs as its own statement, so removing everything for one event takes several calls in turn,
 * with no shared transaction unless the caller opens one. The Int-returning deletes report how
 * many rows went, which lets a caller see whether anything matched.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrivacyDao {
    @Query("SELECT * FROM segment_recordings WHERE eventId = :id")
    suspend fun eventSegments(id: Long): List<SegmentEntity>

    @Query("SELECT * FROM segment_recordings WHERE id = :id")
    suspend fun segment(id: Long): SegmentEntity?

    @Query("SELECT * FROM segment_recordings WHERE startAtMillis BETWEEN :from AND :until AND deletedAt IS NULL ORDER BY id DESC LIMIT 3")
    suspend fun recent(from: Long, until: Long): List<SegmentEntity>

    @Query("DELETE FROM segment_recordings WHERE id = :id")
    suspend fun deleteSegment(id: Long): Int

    @Query("DELETE FROM event_lines WHERE eventId = :id")
    suspend fun deleteEventItems(id: Long): Int

    /**
     * Matches rows whose sourceEnd column equals the given value, not their own id;
     * deleteLineItemsById below matches the primary key instead.
     */
    @Query("DELETE FROM event_lines WHERE sourceEnd = :id")
    suspend fun deleteLineItems(id: Long): Int

    @Query("DELETE FROM event_lines WHERE id = :id")
    suspend fun deleteLineItemsById(id: Long): Int

    @Query("DELETE FROM transcript_lines WHERE id = :id")
    suspend fun deleteLine(id: Long): Int

    /**
     * COUNT(*) gives 0 for an event with no lines, never null.
     */
    @Query("SELECT COUNT(*) FROM event_lines WHERE eventId = :id")
    suspend fun eventLineCount(id: Long): Int

    @Query("DELETE FROM photo_events WHERE id = :id")
    suspend fun deleteEvent(id: Long): Int

    @Query("DELETE FROM event_summaries WHERE eventId = :id")
    suspend fun deleteLineVectors(id: Long)

    @Query("DELETE FROM event_summaries WHERE eventId = :id")
    suspend fun deleteExclusions(id: Long)

    @Query("DELETE FROM event_summaries WHERE eventId = :id")
    suspend fun deleteLines(id: Long): Int

    @Query("DELETE FROM location_samples WHERE eventId = :id")
    suspend fun deleteSamples(id: Long)

    /**
     * Matches by path, so every queued row with that path is updated; an unknown path changes
     * nothing.
     */
    @Query("UPDATE cleanup_queue SET state = 3 WHERE path = :path")
    suspend fun cleaned(path: String)

    /**
     * Returns every queue row whatever its state, including ones already updated by cleaned.
     */
    @Query("SELECT * FROM cleanup_queue")
    suspend fun pendingCleanup(): List<PrivacyFileCleanup>

    /**
     * IGNORE skips a row whose key conflicts with an existing one, leaving the earlier row and its
     * state as they were.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun queueCleanup(row: PrivacyFileCleanup)
}
