/*
 * Manages segment audio files kept on local disk: it reports how much space they use and deletes
 * them by age, by time range or all at once. The retention-day and keep-starred settings are saved
 * in SharedPreferences and mirrored into state flows. Lowering retention or turning off
 * starred-keeping launches a cleanup on the supplied scope. Every preview and delete path goes
 * through trim, which runs inside the guard callback. The guard supplies the ids of segments in
 * active use, and those are spared.
 */
package app.garvimex.transcribe

import android.content.SharedPreferences
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscribeDao
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class LocalOriginalAudio(
    private val dao: TranscribeDao,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val guard: suspend (suspend (Set<Long>) -> Unit) -> Unit = { action -> action(emptySet()) },
    private val playback: PlaybackCaptureHold,
    private val now: () -> Long = System::currentTimeMillis
) : OriginalAudio {
    // A stored value outside RETENTION_DAY_RANGE falls back to 3 days.
    private val _retentionDays = MutableStateFlow(prefs.getInt("originalRetentionDays", 3).takeIf { it in RETENTION_DAY_RANGE } ?: 3)
    override val retentionDays = _retentionDays
    private val _keepStarred = MutableStateFlow(prefs.getBoolean("originalKeepStarred", true))
    override val keepStarred = _keepStarred

    override fun setRetentionDays(days: Int) {
        require(days in RETENTION_DAY_RANGE)
        // This is compared before the state changes. Only a shorter retention can make more files
        // expire, so only then is a cleanup launched.
        val reduced = days < _retentionDays.value
        // commit writes synchronously, and check throws if the write fails, so the in-memory value
        // never gets ahead of storage.
        check(prefs.edit().putInt("originalRetentionDays", days).commit())
        _retentionDays.value = days
        if (reduced) scope.launch { cleanup() }
    }

    override fun setKeepStarred(keep: Boolean) {
        check(prefs.edit().putBoolean("originalKeepStarred", keep).commit())
        _keepStarred.value = keep
        if (!keep) scope.launch { cleanup() }
    }

    private suspend fun existing(): List<SegmentEntity> = dao.allAudio().filter(::exists)

    private fun exists(segment: SegmentEntity): Boolean = File(segment.path).isFile

    // A segment counts as pending while later processing may still need its audio, for example
    // Done without voiceprintProcessedAt, or Failed with a retry set and fewer than 5 attempts.
    // Unknown statuses count as pending, and pending segments are never trimmed.
    private fun pending(segment: SegmentEntity): Boolean = when (segment.status) {
        "SkippedPlayback", "SkippedEnv", "Empty", "Quiet", "Abandoned" -> segment.completedAt == null
        "Done" -> segment.completedAt == null || segment.voiceprintProcessedAt == null
        "Failed" -> segment.nextRetryAt != null && segment.attempts < 5
        else -> true
    }

    // Counts distinct local calendar days covered by the segments. Subtracting 1 ms means an end
    // exactly at midnight does not reach into the next day, and coerceAtLeast keeps the end day at
    // or after the start day. A segment from 23:00 to 01:00 counts 2 days, and two segments on the
    // same day count 1.
    private fun days(segments: List<SegmentEntity>): Int {
        val zone = ZoneId.systemDefault()
        fun LocalDate.epoch() = toEpochDay()
        return segments.flatMap { segment ->
            val start = Instant.ofEpochMilli(segment.startAt).atZone(zone).toLocalDate().epoch()
            val end = Instant.ofEpochMilli(segment.endAt.coerceAtLeast(segment.startAt + 1) - 1).atZone(zone).toLocalDate().epoch()
            LongRange(start, end).toList()
        }.distinct().size
    }

    // Rescans every 5 seconds. distinctUntilChanged drops a value equal to the previous one, and
    // flowOn moves the file checks onto the IO dispatcher.
    override fun usage(): Flow<AudioUsage> = flow {
        while (currentCoroutineContext().isActive) {
            val audio = existing()
            val starred = dao.starredAudio().toSet()
            emit(AudioUsage(
                audio.sumOf { File(it.path).length() },
                audio.filter { it.id in starred }.sumOf { File(it.path).length() },
                days(audio),
                audio.count(::pending)
            ))
            delay(5_000L)
        }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)

    private suspend fun trim(
        retentionDays: Int?,
        includeStarred: Boolean,
        apply: Boolean,
        range: LongRange? = null
    ): AudioTrim {
        var result = AudioTrim(0L, 0, 0, 0)
        // result is assigned only inside the action, so if guard never runs it, an all-zero
        // AudioTrim is returned.
        guard { active ->
            val time = now()
            dao.refreshFailures(time)
            val audio = existing()
            val starred = dao.starredAudio().toSet()
            // Age runs from completedAt, else from firstFailedAt, else is zero. A null
            // retentionDays, used by the clear calls, skips the age test. For example, 3 days
            // needs an age of at least 259,200,000 ms.
            val targets = audio.filter { segment ->
                !pending(segment) &&
                    (includeStarred || segment.id !in starred) &&
                    segment.id !in active &&
                    (range == null || segment.startAt in range) &&
                    // Environment-skipped segments are kept for at least one day
                    (retentionDays == null || (time - (segment.completedAt ?: segment.firstFailedAt ?: time)) >=
                        (if (segment.status == "SkippedEnv") maxOf(1, retentionDays) else retentionDays) * 86_400_000L)
            }
            var freed = 0L
            // In a preview every target counts with its size. When applying, only files whose
            // delete succeeds count toward freed, days and the deleted count.
            val deleted = targets.filter { segment ->
                val file = File(segment.path)
                val size = file.length()
                (!apply || file.delete()).also { if (it) freed += size }
            }
            // The last field counts every existing file kept because it is pending or active, not
            // only those in range.
            result = AudioTrim(freed, days(deleted), deleted.size, audio.count { pending(it) || it.id in active })
        }
        return result
    }

    // Starred segments are included only when keepStarred is off.
    internal suspend fun cleanup(): AudioTrim = trim(_retentionDays.value, !_keepStarred.value, apply = true)

    override suspend fun previewTrim(days: Int): AudioTrim {
        require(days in RETENTION_DAY_RANGE)
        return trim(days, !_keepStarred.value, apply = false)
    }

    override suspend fun previewClear(includeStarred: Boolean): AudioTrim =
        trim(null, includeStarred, apply = false)

    override suspend fun clear(includeStarred: Boolean): AudioTrim =
        trim(null, includeStarred, apply = true)

    override suspend fun previewClearRange(fromMillis: Long, untilMillis: Long, includeStarred: Boolean): AudioTrim =
        trim(null, includeStarred, apply = false, range = fromMillis..untilMillis)

    override suspend fun clearRange(fromMillis: Long, untilMillis: Long, includeStarred: Boolean): AudioTrim =
        trim(null, includeStarred, apply = true, range = fromMillis..untilMillis)

    // Null when the row is missing or its file is no longer on disk.
    override suspend fun locate(segmentId: Long): SegmentAudio? = dao.findSegment(segmentId)?.let { segment ->
        File(segment.path)
            .takeIf(File::isFile)
            ?.let { file -> SegmentAudio(segment.id, file, segment.startAt, segment.endAt) }
    }

    // Returns only requested ids whose file still exists, in the order the dao lists them.
    override suspend fun available(segmentIds: Set<Long>): Set<Long> =
        dao.allAudio().filter { it.id in segmentIds && exists(it) }.mapTo(linkedSetOf()) { it.id }

    override fun beginPlayback() = playback.begin()

    override fun endPlayback() = playback.end()

}
