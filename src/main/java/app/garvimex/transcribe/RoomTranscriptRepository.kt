/*
 * Builds the transcription queue's observable state and per-day transcript lists from the Room
 * DAO, and passes queue actions to the scheduler. A shared one-minute clock flow refreshes failed
 * rows and re-triggers both the queue combine and every day() flow. The last run time and error
 * are stored in shared preferences and mirrored in a state flow that updateState writes. Progress
 * counts from updateProgress are merged into the queue state. The action methods launch DAO
 * updates on the given scope and call runNow only when rows changed.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.work.WorkInfo
import app.garvimex.data.TranscribeDao
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 从 Room 转写库组装 day() 流,状态汇总,及委托 WorkManager 的队列控制。 */
class RoomTranscriptRepository(
    context: Context,
    private val dao: TranscribeDao,
    private val settings: TranscribeSettings,
    private val scheduler: TranscribeScheduler,
    private val scope: CoroutineScope,
) : TranscriptRepository {
    private val prefs = context.getSharedPreferences("transcribe-queue", Context.MODE_PRIVATE)
    /**
     * A stored 0 means no run yet and is read back as null by takeIf, so the pair is (lastRunAt or
     * null, lastError or null).
     */
    private val last = MutableStateFlow(
        prefs.getLong("lastRunAt", 0L).takeIf { it > 0L } to prefs.getString("lastError", null),
    )
    /**
     * Holds the current run's (total, done) counts and starts at 0 to 0 until updateProgress is
     * called.
     */
    private val progress = MutableStateFlow(0 to 0)

    /**
     * While settings are not ready, the stored error is replaced by MISSING_CRED. The timestamp
     * passes through unchanged.
     */
    private val effectiveLast = last.combine(settings.ready) { (at, error), ready ->
        at to if (ready) error else MISSING_CRED
    }

    /**
     * 每分钟一次：刷新失败状态并推进时钟。
     * 每次 tick 后 emit(now)，驱动依赖它的 combine 重新计算。
     */
    private val clock = flow {
        while (true) {
            val now = System.currentTimeMillis()
            // Failures are refreshed before emit, so collectors that recompute on this tick read
            // the updated rows. Because the flow is shared Eagerly with replay 1, the loop starts
            // at construction and late subscribers get the latest time.
            dao.refreshFailures(now)
            emit(now)
            delay(REFRESH_INTERVAL_MS)
        }
    }.shareIn(scope, SharingStarted.Eagerly, replay = 1)

    /**
     * Serves as the stateIn value until all five combined flows have emitted. It repeats the
     * effectiveLast rule for the error, with zero counts and no nextRunAt.
     */
    private val initial = TranscribeQueueState(
        0,
        0,
        false,
        last.value.first,
        null,
        if (settings.ready.value) {
            last.value.second
        } else {
            MISSING_CRED
        },
        0L,
        0L,
    )

    /**
     * nextRunAt is the earliest schedule time among ENQUEUED work, ignoring 0 and Long.MAX_VALUE.
     * If there is none, it is lastRunAt plus the interval, for example 1_000_000 plus 15 minutes
     * gives 1_900_000. It stays null when there is no lastRunAt. The clock value is ignored and
     * only forces a recompute.
     */
    override val queue: StateFlow<TranscribeQueueState> = combine(
        dao.observeSegments(),
        dao.observeUsage(),
        effectiveLast,
        scheduler.observe(),
        clock,
    ) { segments, usage, (lastRunAt, lastError), infos, _ ->
        val nextRunAt = infos.asSequence()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .map { it.nextScheduleTimeMillis }
            .filter { it > 0L && it != Long.MAX_VALUE }
            .minOrNull() ?: lastRunAt?.plus(settings.intervalMinutes.value * 60_000L)
        val pending = segments.count { it.status == "Pending" }
        val failed = segments.count { it.status == "Failed" }
        val running = segments.any { it.status == "Running" }
        // LocalDate.toString gives the ISO date used to match usage rows. Today's value is 0 when
        // no row matches. The total is summed in milliseconds before dividing, so rows of 1500 and
        // 1500 give 3 seconds.
        val todayKey = LocalDate.now().toString()
        val todaySeconds = usage.firstOrNull { it.day == todayKey }?.sentMillis?.div(1000L) ?: 0L
        val totalSeconds = usage.sumOf { it.sentMillis } / 1000L
        TranscribeQueueState(pending, failed, running, lastRunAt, nextRunAt, lastError, todaySeconds, totalSeconds)
    }.combine(progress) { state, (total, done) ->
        state.copy(runTotal = total, runDone = done)
    }.stateIn(scope, SharingStarted.Eagerly, initial)

    fun updateProgress(total: Int, done: Int) { progress.value = total to done }

    /**
     * commit writes synchronously, and check throws IllegalStateException if it fails, so the flow
     * only changes after a successful write. A null time is stored as 0.
     */
    fun updateState(at: Long?, error: String?) {
        check(
            prefs.edit()
                .putLong("lastRunAt", at ?: 0L)
                .putString("lastError", error)
                .commit(),
        )
        last.value = at to error
    }

    override fun day(date: LocalDate): Flow<List<SegmentTranscript>> {
        val zone = ZoneId.systemDefault()
        val start = date.atStartOfDay(zone).toInstant().toEpochMilli()
        // The end is the start of the next day in the system zone, so days with a DST change span
        // 23 or 25 hours.
        val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return dao.day(start, end)
            .combine(clock) { rows, _ -> rows }
            .map { rows ->
                rows.mapNotNull { row ->
                    val segment = row.segment
                    // SkippedEnv segments are dropped. Any other status goes through
                    // TranscriptStatus.valueOf, which throws for a name not in the enum. Lines are
                    // sorted by startAt, with ties broken by id.
                    if (segment.status == "SkippedEnv") return@mapNotNull null
                    SegmentTranscript(
                        segmentId = segment.id,
                        startAt = segment.startAt,
                        endAt = segment.endAt,
                        status = TranscriptStatus.valueOf(segment.status),
                        lines = row.lines.sortedWith(compareBy({ it.startAt }, { it.id })).map { line ->
                            TranscriptLine(
                                id = line.id,
                                startAt = line.startAt,
                                endAt = line.endAt,
                                text = line.text,
                                speakerTag = line.speakerTag,
                                speakerName = line.speakerName,
                                speakerScore = line.speakerScore,
                                segmentId = line.segmentId,
                                voiceInput = VoiceInputMetadata.read(line.voiceInputJson),
                            )
                        },
                        error = segment.error,
                        // 非语音输入且文件实际存在时才允许补转写。
                        audioAvailable = segment.sourceId != "voice-input" && File(segment.path).isFile,
                    )
                }
            }
            .flowOn(Dispatchers.IO)
    }

    override fun transcribeAnyway(segmentId: Long) {
        scope.launch {
            // Stops if the segment is missing or its audio file is gone. runNow is only called
            // when the DAO reports changed rows.
            if (dao.segment(segmentId)?.let { File(it.path).isFile } != true) return@launch
            if (dao.transcribeAnyway(segmentId) > 0) scheduler.runNow()
        }
    }
    override fun runNow() = scheduler.runNow()
    /**
     * .let { } discards the launched Job so the function returns Unit.
     */
    override fun retryFailed() = scope.launch { dao.retryFailed(); scheduler.runNow() }.let { }
    override fun ignoreFailed() = scope.launch { dao.ignoreFailed() }.let { }
    override fun retrySegment(segmentId: Long) =
        scope.launch { if (dao.retrySegment(segmentId) > 0) scheduler.runNow() }.let { }
    override fun deleteFailed(segmentId: Long) = scope.launch { dao.deleteFailed(segmentId) }.let { }

    /** 诊断信息：外放期间跳过的段数、队列状态及最近的尝试元数据。 */
    suspend fun diagnostics(): String {
        val out = StringBuilder()
        // Uses the current queue snapshot and reports only whether an error exists, not its text.
        val state = queue.value
        val skippedCount = dao.skippedPlaybackCount()
        out.appendLine("外放期间 $skippedCount 段未转写")
        out.appendLine(
            "转写队列 pending=${state.pending} failed=${state.failed}" +
                " running=${state.running} lastRunAt=${state.lastRunAt}" +
                " nextRunAt=${state.nextRunAt} hasError=${state.lastError != null}" +
                " usedSecondsToday=${state.usedSecondsToday}" +
                " usedSecondsTotal=${state.usedSecondsTotal}",
        )
        dao.recentAttempts().forEach { out.appendLine("转写元数据 $it") }
        return out.toString()
    }

    private companion object {
        private const val REFRESH_INTERVAL_MS = 60_000L
        private const val MISSING_CRED = "转写未就绪，请检查密钥或下载本地模型"
    }
}
