/*
 * Room queries for redo: recent events in a time range, their items and overlapping segments, item
 * upserts, user cards, and one snapshot row whose payload can be read by its length and then in
 * substr chunks.
 */
package app.garvimex.redo

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow

@Dao
interface RedoDao {
    /**
     * Both bounds are inclusive, and only events with a 'recent' item are returned, ordered by
     * start then id so that ties keep a stable order.
     */
    @Query(
        """
        SELECT events.* FROM memory_events AS events
        JOIN memory_items AS items ON items.eventId = events.eventId
        WHERE items.memoryKey = 'recent'
          AND events.startedAtUtcMillis BETWEEN :start AND :end
        ORDER BY events.startedAtUtcMillis,events.eventId
        """,
    )
    suspend fun events(
        start: Long,
        end: Long,
    ): List<MemoryEventEntity>

    @Query("SELECT * FROM memory_events WHERE eventId IN (:ids) ORDER BY startedAtUtcMillis,eventId")
    suspend fun eventLines(ids: List<Long>): List<TranscriptLineEntity>

    @Query("SELECT * FROM memory_items WHERE eventId IN (:ids)")
    suspend fun items(ids: List<Long>): List<MemoryItemEntity>

    /**
     * This is an overlap test with inclusive edges, so a segment from 100 to 200 matches a window
     * from 200 to 300.
     */
    @Query("SELECT * FROM segments WHERE endedAtUtcMillis>=:start AND startedAtUtcMillis<=:end")
    suspend fun segments(
        start: Long,
        end: Long,
    ): List<SegmentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun item(row: MemoryItemEntity)

    @Query("SELECT skillId,kind,title FROM user_cards ORDER BY id")
    suspend fun cards(): List<SkillCardRow>

    /**
     * Snapshot queries all use id 1, and SQLite substr counts from 1, so the first payload chunk
     * starts at from=1.
     */
    @Query("SELECT * FROM redo_snapshot WHERE id=1")
    suspend fun snapshotMeta(): RedoSnapshotRow?

    @Query("SELECT length(payload) FROM redo_snapshot WHERE id=1")
    suspend fun payloadLength(): Int?

    @Query("SELECT substr(payload,:from,:count) FROM redo_snapshot WHERE id=1")
    suspend fun payloadPart(
        from: Int,
        count: Int,
    ): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun snapshot(row: RedoSnapshotRow)

    @Query("DELETE FROM redo_snapshot WHERE id=1")
    suspend fun clear()
}
