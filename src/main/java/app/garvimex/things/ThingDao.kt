/*
 * Room access to things, their records, a single watch-state row and transcript lines. Things and
 * records can be read once or observed as Flows that emit again when their tables change. Each
 * transcript line query applies THING_ELIGIBLE, so imported, media-marked and deleted-event lines
 * never come back. maxLineId together with batch lets a caller scan lines in ascending id order
 * from a stored position.
 */
package app.garvimex.things

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.garvimex.data.TranscriptLineEntity
import kotlinx.coroutines.flow.Flow

@Dao interface ThingDao {
    /**
     * ABORT makes a clashing key throw rather than overwrite; the return value is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(row: ThingRow): Long
    @Update suspend fun update(row: ThingRow)
    @Query("SELECT * FROM things WHERE id = :id") suspend fun thing(id: Long): ThingRow?
    @Query("SELECT * FROM things ORDER BY id") suspend fun allThings(): List<ThingRow>
    /**
     * Newest created first; rows with equal createdAt fall back to the higher id first, which
     * keeps the order stable.
     */
    @Query("SELECT * FROM things ORDER BY createdAt DESC, id DESC") fun observeThings(): Flow<List<ThingRow>>
    @Query("SELECT * FROM thing_records ORDER BY at DESC, id DESC") suspend fun allRecords(): List<ThingRecordRow>
    @Query("SELECT * FROM thing_records ORDER BY at DESC, id DESC") fun observeRecords(): Flow<List<ThingRecordRow>>
    @Query("SELECT * FROM thing_records WHERE id = :id") suspend fun record(id: Long): ThingRecordRow?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertRecord(row: ThingRecordRow): Long
    @Update suspend fun updateRecord(row: ThingRecordRow)
    @Query("DELETE FROM thing_records WHERE id = :id") suspend fun deleteRecord(id: Long)
    /**
     * Only detaches the record from the one it duplicated; the record itself stays.
     */
    @Query("UPDATE thing_records SET sameAsId = NULL WHERE id = :id") suspend fun clearSameAs(id: Long)
    /**
     * Removes the thing's own records and also any record that points at it through sameAsId.
     */
    @Query("DELETE FROM thing_records WHERE thingId = :id OR sameAsId = :id") suspend fun deleteRecords(id: Long)
    /**
     * Watch state lives in one row with id 0; null until it is first saved.
     */
    @Query("SELECT * FROM thing_watch_state WHERE id = 0") suspend fun state(): ThingWatchState?
    @Query("SELECT * FROM thing_watch_state WHERE id = 0") fun observeState(): Flow<ThingWatchState?>
    /**
     * REPLACE overwrites an existing row with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun state(row: ThingWatchState)
    /**
     * Full-text MATCH on the FTS table, joined back to transcript lines through rowid; the Flow
     * re-runs when the tables change.
     */
    @Query("SELECT lines.id FROM transcript_lines_fts AS fts JOIN transcript_lines AS lines ON lines.id = fts.rowid WHERE transcript_lines_fts MATCH :pattern") fun matching(pattern: String): Flow<List<Long>>
    @Query("SELECT MAX(id) FROM transcript_lines") suspend fun maxLineId(): Long?
    @Query("SELECT MAX(id) FROM transcript_lines WHERE id < :before") suspend fun maxLineIdBefore(before: Long): Long?
    @Query("SELECT l.id AS id, l.segmentId AS segmentId, l.text AS text, l.createdAt AS createdAt, s.startedAt AS startedAt FROM transcript_lines AS l JOIN segments AS s ON s.id = l.segmentId WHERE ($THING_ELIGIBLE) AND l.createdAt < :before ORDER BY l.createdAt DESC, l.id DESC LIMIT 8") suspend fun context(before: Long): List<TranscriptLineEntity>
    @Query("SELECT l.id AS id, l.segmentId AS segmentId, l.text AS text, l.createdAt AS createdAt, s.startedAt AS startedAt FROM transcript_lines AS l JOIN segments AS s ON s.id = l.segmentId WHERE ($THING_ELIGIBLE) AND l.id > :after AND l.id <= :until ORDER BY l.id") suspend fun batch(after: Long, until: Long = Long.MAX_VALUE): List<TranscriptLineEntity>
    /**
     * Keeps only the eligible ones among ids, in time order; ineligible or absent ids are dropped.
     */
    @Query("SELECT l.id AS id, l.segmentId AS segmentId, l.text AS text, l.createdAt AS createdAt, s.startedAt AS startedAt FROM transcript_lines AS l JOIN segments AS s ON s.id = l.segmentId WHERE ($THING_ELIGIBLE) AND l.id IN (:ids) ORDER BY l.createdAt, l.id") suspend fun eligible(ids: List<Long>): List<TranscriptLineEntity>
}
