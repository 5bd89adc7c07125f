/*
 * Decides, per recorded segment, whether its environmental sound means it can skip transcription,
 * and serves the stored verdicts to the UI. Settings live in SharedPreferences and are mirrored
 * into a StateFlow. beforeTranscribe runs the injected analyzer, stores one row per segment and
 * returns the skip decision. The DAO row and event flows are shared once, eagerly, and every
 * per-day, tagged, hourly and stats view combines them. restore and reportWrong requeue a segment
 * and then call schedule, and create builds the model, gap extractor and a background analysis
 * thread around one instance.
 */
package app.garvimex.envsound

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import androidx.room.withTransaction
import app.garvimex.PipelineProgress
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.SegmentEntity
import app.garvimex.transcribe.AsrAudioReader
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.transcribe.SharedPcmFiles
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn

/**
 * analyze returns evidence plus a Boolean that is passed as the third argument to
 * EnvSoundRules.decide, and now is the clock used for enabledAt, timings and stats windows.
 */
class LocalEnvSoundRepository(
    private val db: CaptureDatabase,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val modelState: StateFlow<EnvModelState>,
    private val download: suspend () -> Unit,
    private val analyze: suspend (File) -> Pair<EnvSoundEvidence, Boolean>,
    private val schedule: () -> Unit,
    private val log: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) : EnvSoundRepository {
    private val dao: EnvSoundDao = db.envSound()
    // Defaults are disabled, MarkOnly and Keep, with the three display flags on; a stored enum
    // name that no longer parses falls back to the default.
    override val settings = MutableStateFlow(
        EnvSoundSettings(
            enabled = prefs.getBoolean("enabled", false),
            skip = enumValue(prefs.getString("skip", null), SkipMode.MarkOnly),
            media = enumValue(prefs.getString("media", null), MediaMode.Keep),
            tags = prefs.getBoolean("tags", true),
            specialSounds = prefs.getBoolean("specialSounds", true),
            showInSummaries = prefs.getBoolean("showInSummaries", true),
        ),
    )
    override val model: StateFlow<EnvModelState> = modelState
    // Replay of 1 with eager start queries the DAO once and hands every new collector the latest
    // list at once; the stateIn copy gives synchronous reads to audio().
    private val rowUpdates = dao.observe().shareIn(scope, SharingStarted.Eagerly, 1)
    private val rows = rowUpdates.stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val eventUpdates = dao.events().shareIn(scope, SharingStarted.Eagerly, 1)
    internal val eventMetadata = eventUpdates.stateIn(scope, SharingStarted.Eagerly, emptyList())
    // Recomputed whenever either source changes, but only after both have emitted at least once.
    internal val presentation = combine(eventUpdates, rowUpdates) { events, rows ->
        mergeSounds(events, rows)
    }.stateIn(scope, SharingStarted.Eagerly, emptyMap())
    private var downloading: Job? = null
    var beginBatch: () -> Unit = {}
    var endBatch: () -> Unit = {}

    @Synchronized
    override fun update(settings: EnvSoundSettings) {
        val edit = prefs.edit()
        // enabledAt is written only on a false-to-true switch, so turning the feature off and on
        // again moves the cutoff forward; older segments are never analyzed.
        if (settings.enabled && !this.settings.value.enabled) edit.putLong("enabledAt", now())
        // check throws if the commit fails, and in that case the in-memory settings and the
        // download are left untouched.
        check(
            edit.putBoolean("enabled", settings.enabled)
                .putString("skip", settings.skip.name)
                .putString("media", settings.media.name)
                .putBoolean("tags", settings.tags)
                .putBoolean("specialSounds", settings.specialSounds)
                .putBoolean("showInSummaries", settings.showInSummaries)
                .commit(),
        )
        this.settings.value = settings
        if (settings.enabled) downloadModel()
    }

    @Synchronized
    override fun downloadModel() {
        // A finished or failed job no longer counts as active, so a later call retries the
        // download.
        if (!settings.value.enabled || downloading?.isActive == true) return
        downloading = scope.launch { download() }
    }

    // Returns true when the segment should be skipped instead of transcribed.
    suspend fun beforeTranscribe(segment: SegmentEntity): Boolean {
        val existing = dao.get(segment.id)
        // Once a row exists it alone decides, so analysis never reruns, and a restore or a
        // wrong-report by the user always overrides a skip.
        if (existing != null) return existing.skipped && !existing.restored && !existing.reportedWrong
        if (!settings.value.enabled || segment.startAt < prefs.getLong("enabledAt", Long.MAX_VALUE)) return false
        // A segment that has already been attempted is transcribed without analysis.
        if (segment.attempts > 0) return false
        if (model.value != EnvModelState.Ready) {
            log("环境音 未就绪，照常转写")
            return false
        }
        val started = now()
        try {
            val analyzed = analyze(File(segment.path))
            val config = settings.value
            // Settings are checked again because the user may disable the feature while analyze is
            // suspended; in that case nothing is stored.
            if (!config.enabled || segment.startAt < prefs.getLong("enabledAt", Long.MAX_VALUE)) return false
            val decision = EnvSoundRules.decide(analyzed.first, config, analyzed.second)
            val elapsed = (now() - started).coerceAtLeast(0)
            val row = EnvSoundRow(
                segmentId = segment.id,
                startAt = segment.startAt,
                endAt = segment.endAt,
                path = segment.path,
                verdict = decision.verdict.name,
                reason = decision.reason,
                tags = decision.tags.encoded(),
                sounds = decision.sounds.encoded(),
                scores = analyzed.first.json(),
                skipped = decision.skip,
                markMedia = decision.markMedia,
                elapsedMs = elapsed,
            )
            // The insert happens only if the segment still exists, and the transaction keeps a
            // deletion from landing between the check and the insert.
            db.withTransaction {
                if (db.transcribe().findSegment(segment.id) != null) dao.insert(row)
            }
            log("环境音 ${elapsed}ms ${decision.verdict.name}")
            return decision.skip
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("环境音 ${(now() - started).coerceAtLeast(0)}ms 判断失败，照常转写")
            return false
        } catch (e: LinkageError) {
            log("环境音 JNI 不可用，照常转写")
            return false
        }
    }

    // Half-open range from local midnight to the next local midnight, so a DST day spans 23 or 25
    // hours.
    private fun bounds(date: LocalDate): Pair<Long, Long> = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() to
        date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    override fun flagged(date: LocalDate): Flow<List<SegmentSound>> {
        val (day, stop) = bounds(date)
        // tick re-evaluates the list every minute even when no row changes.
        return combine(rowUpdates, tick()) { rows, _ ->
            rows.sounds(day, stop)
        }.flowOn(Dispatchers.IO)
    }

    override fun eventSounds(date: LocalDate): Flow<Map<Long, EventSounds>> {
        val (day, stop) = bounds(date)
        return combine(eventUpdates, rowUpdates, EventSoundsWindow(stop, day))
    }

    override fun eventsWith(tag: EnvTag, sound: SpecialSound) = combine(eventUpdates, rowUpdates, TaggedEventIds(tag, sound))

    override fun hourly(date: LocalDate) = combine(db.transcribe().observeSegments(), rowUpdates) { segments, rows ->
        hourlySounds(date, segments, rows, ZoneId.systemDefault())
    }

    // now() is read on each tick, so the days window slides forward without any database change.
    override fun stats(days: Int) = combine(rowUpdates, tick()) { rows, _ ->
        EnvSoundStatsCalculator.calculate(rows, now(), days)
    }

    override suspend fun restore(segmentId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Requeue and the restored flag commit together. schedule runs after the commit so the
            // worker sees the requeued segment, and the flag makes beforeTranscribe return false
            // for it.
            db.withTransaction {
                dao.requeue(segmentId)
                dao.restored(segmentId)
            }
            schedule()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures are returned, not thrown; cancellation still propagates.
            Result.failure(e)
        }
    }

    override fun reportWrong(segmentId: Long) {
        // Fire-and-forget in the shared scope; errors here are not caught and nothing is returned
        // to the caller.
        scope.launch {
            db.withTransaction {
                dao.requeueCorrection(segmentId)
                dao.wrong(segmentId)
            }
            schedule()
        }
    }

    // Reads the cached row state and gives null when there is no row or the file is gone.
    override fun audio(segmentId: Long): File? = rows.value.find { it.segmentId == segmentId }?.path?.let(::File)?.takeIf(File::isFile)

    suspend fun diagnostics(): String {
        // 7 × 24 × 60 × 60,000 = 604,800,000 ms before now, matched against each row's startAt.
        val week = dao.observe().first().filter { it.startAt >= now() - 7L * 24 * 60L * 60_000 }
        val config = settings.value
        val state = model.value
        // average() of an empty week is NaN, which is reported as 0.0.
        return "设置=$config\n模型=$state\n最近7天=${week.groupingBy { it.verdict }.eachCount()}\n平均耗时=${week.map { it.elapsedMs }.average().takeIf { it.isFinite() } ?: 0.0}ms"
    }

    private fun tick(): Flow<Unit> = flow {
        while (true) {
            emit(Unit)
            // Waits until the next wall-clock minute, e.g. at 45,300 ms into a minute it waits
            // 14,700 ms. It uses the system clock, not the injected now.
            delay(60_000 - System.currentTimeMillis() % 60_000)
        }
    }

    companion object {
        /**
         * A null or unknown name makes enumValueOf throw, and runCatching turns that into the
         * fallback.
         */
        private inline fun <reified T : Enum<T>> enumValue(value: String?, fallback: T): T = runCatching { enumValueOf<T>(value ?: "") }.getOrDefault(fallback)

        fun create(
            context: Context,
            db: CaptureDatabase,
            scope: CoroutineScope,
            me: suspend (ShortArray) -> Boolean,
            schedule: () -> Unit,
            sharedPcm: SharedPcmFiles? = null,
        ): LocalEnvSoundRepository {
            val model = EnvSoundModel(context)
            val gaps = EnvSoundGapExtractor(context)
            val reader = AsrAudioReader(context.cacheDir)
            // A single background-priority thread named env-sound, so analyses run one at a time
            // off the caller's threads.
            val worker = Executors.newSingleThreadExecutor { task ->
                Thread({
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    task.run()
                }, "env-sound")
            }.asCoroutineDispatcher()
            val log = { value: String -> PipelineTimes.record(context, "${System.currentTimeMillis()} $value") }
            val pipeline = EnvSoundAnalysis(
                read = PcmSource(sharedPcm, reader),
                infer = EnvInference(model, log),
                recognizesMe = me,
                phase = { PipelineProgress.detail(it) },
                log = log,
                extractGaps = GapExtractorRef(gaps),
            )
            val prefs = context.getSharedPreferences("env-sound", Context.MODE_PRIVATE)
            return LocalEnvSoundRepository(
                db = db,
                prefs = prefs,
                scope = scope,
                modelState = model.state,
                download = ModelDownload(model),
                analyze = EvidenceAnalyzer(worker, pipeline),
                schedule = schedule,
                log = log,
            ).also {
                // Batches begin with the model and end in reverse order; the finally block ends
                // the model batch even if gaps.endBatch throws.
                it.beginBatch = {
                    model.beginBatch()
                    gaps.beginBatch()
                }
                it.endBatch = {
                    try {
                        gaps.endBatch()
                    } finally {
                        model.endBatch()
                    }
                }
                // Clip cleanup runs once on IO after construction and is given the repository's
                // DAO.
                scope.launch {
                    withContext(Dispatchers.IO) { model.cleanupUnusedClips(it.dao) }
                }
            }
        }
    }
}
