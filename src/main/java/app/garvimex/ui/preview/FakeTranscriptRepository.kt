/*
 * Keeps a day of transcript segments in memory, built from a fixed sample, and runs a simulated
 * transcription queue over it. Today's segments live in one MutableStateFlow, and day() maps over
 * it, so any change made by retryFailed or runNow reaches today's collectors. Other dates rebuild
 * the sample for that date and keep only the Done entries. The queue counters sit in a second
 * flow, which both actions update by hand alongside the segments. retryFailed works synchronously,
 * while runNow does its work in a coroutine on the Default dispatcher.
 */
package app.garvimex.ui.preview

import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscribeQueueState
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.TranscriptRepository
import app.garvimex.transcribe.TranscriptStatus

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class FakeTranscriptRepository : TranscriptRepository {
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Fixed at construction, and day() compares against it, so the live flow stays tied to this
     * date even after the clock passes midnight.
     */
    val today: LocalDate = LocalDate.now()

    /**
     * Starts with two Pending segments, one Failed, one Empty and three Done, and only today's
     * view reads or writes it.
     */
    private val segments = MutableStateFlow(sample(today))

    /**
     * The last run was 18 minutes ago (1_080_000 ms) and the next is in 12 (720_000 ms). 38 minutes
     * were used today, 192 in all. The counts match the sample: two Pending segments and one Failed.
     */
    private val _queue = MutableStateFlow(
        TranscribeQueueState(
            pending = 2,
            failed = 1,
            running = false,
            lastRunAt = System.currentTimeMillis() - 1_080_000,
            nextRunAt = System.currentTimeMillis() + 720_000,
            lastError = null,
            usedSecondsToday = 38 * 60,
            usedSecondsTotal = 192 * 60
        )
    )

    /**
     * Exposes the mutable queue flow through the read-only StateFlow type.
     */
    override val queue: StateFlow<TranscribeQueueState> = _queue

    // Days other than today replay the sample set, limited to finished transcripts.
    override fun day(date: LocalDate): Flow<List<SegmentTranscript>> = segments.map { current ->
        if (date == today) current else sample(date).filter { it.status == TranscriptStatus.Done }
    }

    /**
     * Failed segments go back to Pending with their error cleared. The pending count is recomputed
     * from the Pending segments.
     */
    override fun retryFailed() {
        val current = segments.value
        segments.value = current.map {
            if (it.status == TranscriptStatus.Failed) it.copy(status = TranscriptStatus.Pending, error = null) else it
        }
        // Pending is counted after the reset, so the sample's two Pending plus one retried segment
        // gives 3. Failed drops to 0 because every Failed segment was just cleared.
        _queue.value = _queue.value.copy(
            pending = segments.value.count { it.status == TranscriptStatus.Pending },
            failed = 0
        )
    }

    override fun runNow() {
        // A call while running is true returns without launching another pass.
        if (_queue.value.running) return
        _queue.value = _queue.value.copy(running = true)
        // runNow returns before any segment changes. Running stays true until the final queue
        // update at the end of the coroutine.
        scope.launch {
            // The first pass moves every Pending segment to Running, so collectors see that state
            // during the 2.2 second delay.
            segments.value = segments.value.map {
                if (it.status == TranscriptStatus.Pending) it.copy(status = TranscriptStatus.Running) else it
            }
            delay(2_200)
            segments.value = segments.value.map {
                if (it.status == TranscriptStatus.Running) {
                    it.copy(
                        status = TranscriptStatus.Done,
                        lines = listOf(line(it.segmentId * 10, it.startAt, "0", "好，那就这么定了，我回头把方案发群里。"))
                    )
                } else {
                    it
                }
            }
            val now = System.currentTimeMillis()
            // Each run adds a flat 95 seconds however many segments finished, and opens a fresh
            // next run 30 minutes from now. The failed count is left as it was.
            _queue.value = _queue.value.copy(
                pending = 0,
                running = false,
                lastRunAt = now,
                nextRunAt = now + 30 * 60_000,
                usedSecondsToday = _queue.value.usedSecondsToday + 95,
                usedSecondsTotal = _queue.value.usedSecondsTotal + 95
            )
        }
    }

    /**
     * Reads the wall-clock time on that date in the system default zone and returns it as epoch
     * milliseconds. Seconds default to 0.
     */
    private fun sampleAt(date: LocalDate, hour: Int, minute: Int, second: Int = 0): Long =
        date.atTime(hour, minute, second).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Returns seven segments, ids 9 down to 3, with start times descending, so the latest comes
     * first. Only segment 7 carries an error, and only segment 3 has no audio and a line with a
     * null speaker tag.
     */
    private fun sample(date: LocalDate): List<SegmentTranscript> = listOf(
        SegmentTranscript(
            segmentId = 9,
            startAt = sampleAt(date, 16, 40),
            endAt = sampleAt(date, 16, 41, 20),
            status = TranscriptStatus.Pending,
            lines = emptyList(),
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 8,
            startAt = sampleAt(date, 16, 12),
            endAt = sampleAt(date, 16, 12, 40),
            status = TranscriptStatus.Pending,
            lines = emptyList(),
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 7,
            startAt = sampleAt(date, 15, 3),
            endAt = sampleAt(date, 15, 3, 30),
            status = TranscriptStatus.Failed,
            lines = emptyList(),
            error = "网络中断，已重试 5 次",
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 6,
            startAt = sampleAt(date, 14, 20),
            endAt = sampleAt(date, 14, 20, 8),
            status = TranscriptStatus.Empty,
            lines = emptyList(),
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 5,
            startAt = sampleAt(date, 14, 2),
            endAt = sampleAt(date, 14, 5, 10),
            status = TranscriptStatus.Done,
            lines = listOf(
                line(51, sampleAt(date, 14, 2, 2), "0", "下周三的评审你那边能准备好吗？"),
                line(52, sampleAt(date, 14, 2, 6), "1", "应该可以，就是测试手机还没到，我周一再催一下。"),
                line(53, sampleAt(date, 14, 2, 14), "1", "要是周二还没到，我先用自己的手机顶上。"),
                line(54, sampleAt(date, 14, 2, 22), "0", "行，那你周二下班前给我个准信。")
            ),
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 4,
            startAt = sampleAt(date, 12, 31),
            endAt = sampleAt(date, 12, 33),
            status = TranscriptStatus.Done,
            lines = listOf(
                line(41, sampleAt(date, 12, 31, 1), "0", "这家的酸菜鱼比上次那家好吃，下次带爸妈来。"),
                line(42, sampleAt(date, 12, 31, 9), "1", "可以，周末人多得提前订位。")
            ),
            audioAvailable = true
        ),
        SegmentTranscript(
            segmentId = 3,
            startAt = sampleAt(date, 9, 15),
            endAt = sampleAt(date, 9, 16, 30),
            status = TranscriptStatus.Done,
            lines = listOf(
                line(
                    31,
                    sampleAt(date, 9, 15, 3),
                    null,
                    "提醒自己：今天要把体检报告拍照发给医生。"
                )
            ),
            audioAvailable = false
        )
    )

    /**
     * Every line spans a flat 4,000 ms from its start, so a line at 14:02:02 ends at 14:02:06.
     */
    private fun line(id: Long, at: Long, tag: String?, text: String): TranscriptLine =
        TranscriptLine(
            id = id,
            startAt = at,
            endAt = at + 4_000,
            text = text,
            speakerTag = tag
        )
}
