/*
 * Room data access for recorded audio segments, their transcript lines and per-day
 * speech-recognition usage. A caller claims a segment, then complete or completeRedo replaces its
 * lines in one transaction, dropping lines that repeat nearby voice inputs. Failed and Quiet
 * segments age through refreshFailures, which candidates, retryFailed and ignoreFailed run first
 * so they act on current failure stamps. Reserved audio time is added both to a per-day usage row
 * and to the segment's own total. deleteFailed removes a failed segment's audio file before its
 * dependent rows.
 */
package app.garvimex.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.garvimex.capture.VoiceInputDedup
import kotlinx.coroutines.flow.Flow
import java.io.File

/**
 * Abstract so Room generates each annotated query, while the open transactional methods combine
 * several of them into one database transaction.
 */
@Dao
abstract class TranscribeDao {
    /**
     * ABORT makes a conflicting row throw, which rolls back the enclosing complete transaction as
     * well.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) abstract suspend fun insertLines(lines: List<TranscriptLineEntity>)
    @Update abstract suspend fun update(row: SegmentEntity)
    /**
     * Returns the number of rows changed: 1 when this caller moved the segment to Processing, 0
     * when the id is missing or its status is not Pending, Failed or Quiet.
     */
    @Query("UPDATE segments SET status='Processing', failureAt=0 WHERE id=:id AND status IN ('Pending','Failed','Quiet')") abstract suspend fun claim(id: Long): Int
    @Query("DELETE FROM transcript_lines WHERE segmentId=:id") abstract suspend fun deleteLines(id: Long)
    /**
     * BETWEEN with :to-1 keeps the upper bound exclusive (from <= startAt < to), and lines already
     * linked from voice_input_segments are left out.
     */
    @Query("SELECT * FROM transcript_lines WHERE text != '.' AND startAt BETWEEN :from AND :to-1 AND id NOT IN (SELECT transcriptLineId FROM voice_input_segments) ORDER BY startAt") abstract suspend fun voiceInputs(from: Long, to: Long): List<TranscriptLineEntity>
    @Query("SELECT * FROM transcript_lines WHERE segmentId=:id") abstract suspend fun linesForRedo(id: Long): List<TranscriptLineEntity>
    @Transaction
    open suspend fun completeRedo(row: SegmentEntity, fresh: List<TranscriptLineEntity>, at: Long) {
        val old = linesForRedo(row.id)
        val used = mutableSetOf<Long>()
        complete(row.copy(redoPending = false), fresh.map { value ->
            val same = old.filter { it.id !in used }.maxByOrNull { (minOf(it.endAt, value.endAt) - maxOf(it.startAt, value.startAt)).coerceAtLeast(0) }
            if (same != null) used += same.id
            // A matched line keeps the old id, eventId and digestedAt; an unmatched one gets id 0,
            // no event and digestedAt set to at.
            value.copy(id = same?.id ?: 0, eventId = same?.eventId, digestedAt = same?.digestedAt ?: at)
        })
        // Re-reads after complete, because complete may have dropped lines as voice duplicates or
        // returned early. Old ids that did not survive have their item and hint references moved
        // to the saved line with the most overlap, or to null when nothing was saved.
        val saved = linesForRedo(row.id)
        for (former in old) {
            if (saved.any { it.id == former.id }) continue
            val replacement = saved.maxByOrNull { (minOf(it.endAt, former.endAt) - maxOf(it.startAt, former.startAt)).coerceAtLeast(0) }?.id
            remapItemLine(former.id, replacement)
            remapHintLine(former.id, replacement)
        }
    }
    @Transaction
    open suspend fun complete(row: SegmentEntity, lines: List<TranscriptLineEntity>) {
        if (findSegment(row.id) == null) return // the segment was removed meanwhile
        deleteLines(row.id)
        // The window runs from 180,000 ms before the earliest line start to 10,000 ms after the
        // latest. For example, lines starting at 600,000 and 660,000 search voice inputs starting
        // from 420,000 up to, but not including, 670,000.
        val voice = if (lines.isEmpty()) emptyList() else voiceInputs(lines.minOf { it.startAt } - 180_000L, lines.maxOf { it.startAt } + 10_000L)
        // A line is dropped when any voice input in the window satisfies
        // VoiceInputDedup.heardByMic against it.
        insertLines(lines.filterNot { line -> voice.any { VoiceInputDedup.heardByMic(it.startAt, it.text, line.startAt, line.text, line.speakerName) } })
        // The row is written after the lines, inside the same transaction, so its new state is
        // never stored without them.
        update(row)
    }
    @Query("UPDATE segments SET status='Pending', failureAt=0, note='' WHERE status IN ('Failed','Quiet')") protected abstract suspend fun resetFailed()
    @Query("UPDATE segments SET status='Quiet', failureAt=:now WHERE status='Failed'") protected abstract suspend fun quietFailed(now: Long)
    /**
     * Refreshing first means expired failures become Abandoned instead of being silenced.
     */
    @Transaction open suspend fun ignoreFailed(now: Long = System.currentTimeMillis()) { refreshFailures(now); quietFailed(now) }
    /**
     * Failed and Quiet rows that survive the refresh go back to Pending with their note cleared.
     */
    @Transaction open suspend fun retryFailed(now: Long = System.currentTimeMillis()) { refreshFailures(now); resetFailed() }
    @Query("SELECT * FROM segments WHERE status IN ('Pending','Processing') OR (status IN ('Failed','Quiet') AND failureAt=0 AND endAt BETWEEN :now - 86400000 AND :now) ORDER BY start") protected abstract suspend fun candidateRows(now: Long): List<SegmentEntity>
    /**
     * Returns rows ordered by start, after failure times have been refreshed.
     */
    @Transaction open suspend fun candidates(now: Long): List<SegmentEntity> { refreshFailures(now); return candidateRows(now) }
    @Query("UPDATE segments SET failureAt=:now WHERE status IN ('Failed','Quiet') AND failureAt=0") protected abstract suspend fun initializeFailureTime(now: Long)
    @Query("UPDATE segments SET status='Abandoned', note='Marked processed on another device; audio was not kept locally.' WHERE status IN ('Failed','Quiet') AND failureAt>0 AND failureAt<:now") protected abstract suspend fun quietExpired(now: Long)
    @Query("UPDATE segments SET status='Abandoned', failureAt=0 WHERE status IN ('Failed','Quiet') AND endAt<:now - 86400000") protected abstract suspend fun abandonOldAudio(now: Long)
    /**
     * Returns interrupted Processing rows to Pending; rows whose startAt is after now are left
     * alone.
     */
    @Query("UPDATE segments SET status='Pending', failureAt=0, note='' WHERE status='Processing' AND startAt<=:now") abstract suspend fun recoverInterrupted(now: Long)
    /**
     * Order matters. Segments that ended more than 86,400,000 ms (24 h) ago are abandoned first.
     * Unstamped failures then get failureAt = now, which the strict < in quietExpired leaves alone
     * during this call. A failure first stamped at T is therefore abandoned by a later refresh
     * with now = T + 1.
     */
    @Transaction open suspend fun refreshFailures(now: Long) { abandonOldAudio(now); initializeFailureTime(now); quietExpired(now) }
    /**
     * Smallest nonzero failure stamp, or null when no Failed or Quiet row has one.
     */
    @Query("SELECT MIN(failureAt) FROM segments WHERE status IN ('Failed','Quiet') AND failureAt>0") abstract suspend fun earliestRetry(): Long?
    @Query("SELECT * FROM segments WHERE id=:id") abstract suspend fun findSegment(id: Long): SegmentEntity?

    @Query("SELECT localDay, audioMillis FROM asr_usage ORDER BY localDay DESC") abstract fun observeUsage(): Flow<List<AsrUsageEntity>>
    /**
     * localDay is compared as text, and both bounds are inclusive.
     */
    @Query("SELECT localDay, audioMillis FROM asr_usage WHERE localDay BETWEEN :from AND :to ORDER BY localDay DESC") abstract fun usageBetween(from: String, to: String): Flow<List<AsrUsageEntity>>
    @Query("SELECT * FROM asr_attempts ORDER BY startedAt DESC LIMIT 50") abstract suspend fun recentAttempts(): List<AsrAttemptEntity>
    @Insert(onConflict = OnConflictStrategy.IGNORE) abstract suspend fun insertUsage(row: AsrUsageEntity)
    @Query("UPDATE asr_usage SET audioMillis=audioMillis+:millis WHERE localDay=:day") abstract suspend fun addUsage(day: String, millis: Long)
    /**
     * The IGNORE insert creates the day row at 0 only when it is missing, so addUsage always has a
     * row to add to. For example, 5,000 reserved plus 2,000 gives 7,000.
     */
    @Transaction open suspend fun reserveAudio(day: String, millis: Long, segmentId: Long?) { insertUsage(AsrUsageEntity(day, 0)); addUsage(day, millis); if (segmentId != null) addSegmentUsage(segmentId, millis) }
    @Insert(onConflict = OnConflictStrategy.ABORT) abstract suspend fun attempt(row: AsrAttemptEntity)
    @Query("UPDATE segments SET asrMillis=asrMillis+:millis WHERE id=:id") abstract suspend fun addSegmentUsage(id: Long, millis: Long)

    /**
     * Rows with end <= start count as 0, and COALESCE returns 0 when no rows match.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN end>start THEN end-start ELSE 0 END),0) FROM segments WHERE status IN ('Pending','Processing')") abstract suspend fun pendingMillis(): Long
    @Transaction
    @Query("SELECT * FROM segments WHERE transcribeOn=1 ORDER BY start DESC")
    abstract fun observeSegments(): Flow<List<SegmentEntity>>
    /**
     * Overlap test: a segment is included when its span touches [start, end), with the end
     * exclusive.
     */
    @Transaction @Query("SELECT * FROM segments WHERE endAt>=:start AND startAt<:end ORDER BY number DESC") abstract fun day(start: Long, end: Long): Flow<List<SegmentWithLines>>
    @Transaction @Query("SELECT * FROM segments WHERE id IN (:ids) ORDER BY number") abstract suspend fun exportSegments(ids: List<Long>): List<SegmentWithLines>
    @Query("SELECT * FROM events WHERE segmentId=:segmentId AND at>=:from AND at<:until ORDER BY at") abstract suspend fun exportEvents(segmentId: Long, from: Long, until: Long): List<MemoryEventEntity>
    @Query("SELECT id FROM segments WHERE id IN (:ids) AND dialectOn=0") abstract suspend fun unseparated(ids: List<Long>): List<Long>
    // Requeues a segment only when its track state allows another pass.
    @Query("UPDATE segments SET status='Pending', note='', failureAt=0, dialectOn=CASE WHEN track='After' AND NOT EXISTS (SELECT 1 FROM transcript_lines WHERE segmentId=:id AND status='Drafted') THEN 1 ELSE dialectOn END WHERE id=:id AND ((track='Before') OR (track='After' AND transcribeOn=1 AND dialectOn=1 AND NOT (SELECT EXISTS(SELECT 1 FROM transcript_lines WHERE segmentId=:id AND status='Drafted') AND EXISTS(SELECT 1 FROM transcript_line_items WHERE segmentId=:id))) OR (track='After' AND dialectOn=0 AND EXISTS (SELECT 1 FROM transcript_lines WHERE segmentId=:id AND status='Drafted')))") abstract suspend fun retrySegment(id: Long): Int
    // Requeues a skipped After-track segment with dialect processing switched on.
    @Query("UPDATE segments SET status='Pending', skipReason='', note='', failureAt=0, dialectOn=1 WHERE id=:id AND track='After' AND status='Skipped' AND skipReason <> ''") abstract suspend fun transcribeAnyway(id: Long): Int
    /**
     * Returns 1 only for a Processing row or an already-skipped row with a reason; the stamp is
     * stored in failureAt.
     */
    @Query("UPDATE segments SET status='Skipped', failureAt=:at WHERE id=:id AND (status='Processing' OR (status='Skipped' AND skipReason <> ''))") abstract suspend fun finishEnvSkip(id: Long, at: Long): Int
    // Matches the recording pair in either order.
    @Query("SELECT EXISTS(SELECT 1 FROM inbox_imports WHERE beforePath=:ogg AND afterPath=:m4a OR beforePath=:m4a AND afterPath=:ogg)") abstract suspend fun hasImportPath(ogg: String, m4a: String): Boolean
    @Query("SELECT * FROM segments WHERE sourceKind='INBOX' ORDER BY endAt DESC") abstract suspend fun importedAudio(): List<SegmentEntity>
    @Query("SELECT * FROM segments WHERE id=:id") abstract suspend fun segment(id: Long): SegmentEntity?
    @Query("UPDATE transcript_line_items SET diarized=:on WHERE segmentId=:id") abstract suspend fun rememberSpeakers(id: Long, on: Boolean)
    @Query("SELECT * FROM segments ORDER BY start DESC") abstract suspend fun allAudio(): List<SegmentEntity>
    /**
     * Ties on startAt are ordered by id so the list order is stable.
     */
    @Query("SELECT id FROM segments WHERE consolidationStarred=1 ORDER BY startAt DESC, id DESC") abstract suspend fun starredAudio(): List<Long>
    @Query("SELECT * FROM segments WHERE endAt<:before") abstract suspend fun expired(before: Long): List<SegmentEntity>
    /**
     * Clears the path on each line instead of deleting the line rows.
     */
    @Query("UPDATE transcript_lines SET textPath='' WHERE segmentId=:id") protected abstract suspend fun deleteSamples(id: Long)
    @Query("DELETE FROM segment_exclusions WHERE segmentId=:id") protected abstract suspend fun deleteExclusions(id: Long)
    @Query("DELETE FROM asr_attempts WHERE segmentId=:id") protected abstract suspend fun deleteAttempts(id: Long)
    @Query("DELETE FROM memory_event_items WHERE lineId IN (SELECT id FROM transcript_lines WHERE segmentId=:id)") protected abstract suspend fun deleteLineItems(id: Long)
    /**
     * A null replacement clears the reference.
     */
    @Query("UPDATE displayed_hints SET invalidationLineId=:replacement WHERE invalidationLineId=:old") abstract suspend fun remapHintLine(old: Long, replacement: Long?)
    @Query("UPDATE memory_event_items SET lineId=:replacement WHERE lineId=:old") abstract suspend fun remapItemLine(old: Long, replacement: Long?)
    /**
     * Deletes events referenced by items, except those still referenced by a line that is not
     * Indexed or that belongs to another segment.
     */
    @Query("DELETE FROM events WHERE id IN (SELECT eventId FROM memory_event_items) AND id NOT IN (SELECT eventId FROM transcript_lines WHERE eventId IS NOT NULL AND (status <> 'Indexed' OR segmentId<>:id))") protected abstract suspend fun deleteExclusiveEvents(id: Long)
    @Query("DELETE FROM segments WHERE id=:id") protected abstract suspend fun deleteSegmentRow(id: Long)
    /**
     * Counts by exact skipReason text, across all segments.
     */
    @Query("SELECT COUNT(*) FROM segments WHERE skipReason='Speech-free microphone audio'") abstract suspend fun skippedPlaybackCount(): Int
    /**
     * Returns false when the row is missing, its status is not Failed, Quiet or Abandoned, or its
     * existing file cannot be deleted.
     */
    @Transaction open suspend fun deleteFailed(id: Long): Boolean {
        val target = findSegment(id) ?: return false
        if (target.status !in setOf("Failed", "Quiet", "Abandoned")) return false
        val audio = File(target.path); if (audio.exists() && !audio.delete()) return false // keep the row when its audio cannot be removed
        // Dependent rows are removed before the segment row itself; deleteLineItems finds its
        // items through this segment's lines.
        deleteSamples(id); deleteExclusions(id); deleteAttempts(id); deleteLineItems(id); deleteExclusiveEvents(id); deleteSegmentRow(id); return true
    }
}
