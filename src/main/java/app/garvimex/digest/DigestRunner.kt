package app.garvimex.digest

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import app.garvimex.data.MemoryDao
import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.PendingDigest
import app.garvimex.getAppName
import app.garvimex.things.DigestThingExtraction
import app.garvimex.usage.UsagePurpose
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import app.garvimex.PipelineProgress
import app.garvimex.data.TranscriptLineEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.security.MessageDigest

/**
 * Digests pending conversations with the configured LLM and records the run
 * result.
 *
 * [request] sends one request and returns the reply as an [LlmReply]. By
 * default it goes through [AndroidDigestSettings.digestRequest].
 */
class DigestRunner(
    context: Context,
    private val dao: MemoryDao,
    private val client: LlmClient,
    private val settings: AndroidDigestSettings,
    private val template: () -> String,
    private val networkAllowed: () -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val elapsed: () -> Long = { SystemClock.elapsedRealtime() },
    private val voiceprintReady: suspend () -> Boolean = { true },
    private val readKey: () -> String = settings::readKey,
    private val hotwords: () -> List<String> = { emptyList() },
    private val afterDigest: suspend (Boolean) -> Unit = {},
    private val isMedia: suspend (Long, Long) -> Boolean = { _, _ -> false },
    private val unseparated: suspend (List<Long>) -> List<Long> = { emptyList() },
    /** Records what the digest recognized. Null leaves recognized things alone. */
    private val thingExtraction: DigestThingExtraction? = null,
    private val request: suspend (LlmPreset, String, String, String) -> LlmReply = settings.digestRequest(client),
) {
    // GAP_MS is 10 × 60,000 = 600,000 ms (10 minutes); LONG_MS is 1,800,000 ms (30 minutes).
    companion object {
        /** Gap between lines, in milliseconds. */
        const val GAP_MS = 10 * 60_000L

        /** A long gap between lines, in milliseconds. */
        const val LONG_MS = 30 * 60_000L

        /** Fixed per-line overhead of a rendered record, in chars. */
        const val LINE_OVERHEAD_CHARS = 30

        /** Hard cap on a batch's estimated prompt chars. */
        const val MAX_BATCH_CHARS = 40_000

        /** Hard cap on a batch's line count. */
        const val MAX_LINES = 600

        /** Consecutive format failures tolerated. */
        const val MAX_FORMAT_FAILURES = 3

        private const val BATCH_PREFIX = "batch-v2:"

        /** How far back ignored items are shown to the model, so they are not extracted again. */
        private const val IGNORED_WINDOW_MS = 7 * 24 * 60 * 60_000L

        // Split a transcript into batches that fit the model, and refuse transcripts too
        // big to digest at all. Every line lands in exactly one batch.
        internal fun batches(lines: List<TranscriptLineEntity>): List<List<TranscriptLineEntity>> {
            // A batch holds at most 600 lines and 40000 characters of budget.
            data class Draft(val lines: MutableList<TranscriptLineEntity>, var budget: Int)
            val drafts = mutableListOf<Draft>()
            for (line in lines) {
                /**
                 * Each line costs its length plus 30, so a 100-character line uses 130 of the
                 * 40000 budget.
                 */
                val cost = line.text.length + LINE_OVERHEAD_CHARS
                // A single line bigger than a whole batch can never be batched.
                if (cost > MAX_BATCH_CHARS) throw DigestBatchLimitException()
                /**
                 * A new batch starts on the first line, at 600 lines, or when this line would push
                 * the budget past 40000.
                 */
                if (drafts.isEmpty() || drafts.last().lines.size >= MAX_LINES
                    || drafts.last().budget + cost > MAX_BATCH_CHARS
                ) drafts.add(Draft(mutableListOf(), 0))
                drafts.last().lines.add(line)
                drafts.last().budget += cost
            }
            return drafts.map { it.lines }
        }

        // Split a transcript into sessions: a line joins the current session when it starts no
        // more than `gapMillis` after the latest end in that session; otherwise it starts a new one.
        fun sessions(lines: List<TranscriptLineEntity>, gapMillis: Long = GAP_MS): List<List<TranscriptLineEntity>> {
            val blocks = mutableListOf<MutableList<TranscriptLineEntity>>()
            for (line in lines) {
                val block = blocks.lastOrNull()
                // A start exactly `gapMillis` after the latest end still joins the block. Empty
                // input gives no sessions.
                if (block == null || line.startAt - block.maxOf { it.endAt } > gapMillis) {
                    blocks.add(mutableListOf(line))
                } else {
                    block.add(line)
                }
            }
            return blocks
        }
    }

    /** Why the most recent run produced no usable summary. */
    private var failureDetail: String? = null

    // Volatile so a write from one thread is seen by a run on another without locking.
    @Volatile
    var forceOnce = false

    private var unsavedReply: PendingDigest? = null

    private var retryFailure = true

    // The application context is held rather than the passed context, which may be an Activity.
    private val appContext = context.applicationContext

    private val appName = getAppName(context)

    // Read at construction for "lastRunAt" and "lastError".
    private val prefs: SharedPreferences = context.getSharedPreferences("digest-state", Context.MODE_PRIVATE)

    // A coroutine Mutex is not reentrant: a holder that locks it again suspends forever.
    private val gate = Mutex()

    /** The real model behind each preset name. */
    private val actualModels = mutableMapOf<String, String>()

    /** Whether a digest run is in progress. */
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _progress = MutableStateFlow(DigestProgress())
    val progress: StateFlow<DigestProgress> = _progress.asStateFlow()

    // Restores the last run from prefs: a stored time of 0 or less becomes null, and a stored
    // error containing the quoted marker text is not restored, so it starts as null.
    private val _last = MutableStateFlow(
        prefs.getLong("lastRunAt", 0L).takeIf { it > 0 } to
            prefs.getString("lastError", null)
                ?.takeUnless { it.contains("等待转写、声纹或对话结束") },
    )
    val last: StateFlow<Pair<Long?, String?>> = _last.asStateFlow()

    suspend fun run(force: Boolean? = null, manual: Boolean = false): Boolean {
        // A run already holding the gate makes this call return false at once instead of waiting.
        if (!gate.tryLock()) return false
        // Without an explicit force, the one-off forcing wish is taken and cleared.
        val force = force ?: try {
            forceOnce
        } finally {
            forceOnce = false
        }
        var digestedSomething = false
        _progress.value = DigestProgress(startedAt = elapsed())
        _running.value = true
        // The skills step runs only after the gate has been released.
        suspend fun finish() {
            _progress.value = _progress.value.copy(finishedAt = elapsed())
            _running.value = false
            // The gate is released before the skills step, so another run can start while
            // afterDigest is still working.
            gate.unlock()
            if (digestedSomething) {
                PipelineProgress.stage(PipelineProgress.Stage.Skills)
                try {
                    afterDigest(manual)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation still reaches the caller.
                    throw e
                } catch (_: Exception) {
                    // A failing skills step does not change the run's result.
                }
            }
        }
        try {
            // Key and preset are read together under the providers' guard.
            val (primary, key) = synchronized(settings.providers.guard) { settings.preset to readKey() }
            if (key.isBlank() && !primary.allowsEmptyKey() && !settings.failover.hasBackup(primary)) {
                record(at = null, error = "还没填写大模型密钥")
                return false
            }
            // A reply left unsaved by an earlier run is stored first.
            unsavedReply?.let {
                // Stored before the undigested lines are read below.
                dao.rememberDigest(it)
                unsavedReply = null
                clearInFlight()
            }
            val undigested = dao.undigestedLines()
            val pending = mutableListOf<List<TranscriptLineEntity>>()
            dao.pendingDigests().forEach { row ->
                val refreshed = dao.refreshLines(row.ids())
                // A size mismatch means some line of the row no longer exists.
                if (refreshed.size == row.ids().size && matches(row, refreshed, primary)) {
                    pending += refreshed
                } else {
                    // Rows whose lines changed or no longer match are dropped.
                    dao.removePendingDigest(row.id)
                }
            }
            // An in-flight request whose reply was never saved, with its lines still
            // undigested, stops automatic runs until the user starts one manually.
            val flightId = prefs.getString("inflight", null)
            if (flightId != null) {
                // Stored as comma-separated ids; unparsable entries are skipped, so "3,x,5" gives
                // {3, 5}.
                val flightLines = prefs.getString("inflight-lines", "")!!
                    .split(',').mapNotNull { it.toLongOrNull() }.toSet()
                if (dao.pendingDigest(flightId) == null &&
                    undigested.any { it.id in flightLines } && !manual
                ) {
                    record(now(), "上次整理结果未能保存，已暂停自动请求；请检查存储后点“现在整理”重试")
                    return false
                }
                clearInFlight()
            }
            // Lines already held by a pending row are left out so they are not batched twice.
            val queued = pending.flatten().map { it.id }.toSet()
            sessions(undigested.filter { it.id !in queued }, gapMillis()).forEach { session ->
                pending.addAll(batches(if (closed(session, force)) session else settledPrefix(session)))
            }
            _progress.value = _progress.value.copy(
                total = pending.sumOf { it.size },
                batches = pending.size,
            )
            for ((index, batch) in pending.withIndex()) {
                // Without network only a batch with a saved reply can go on.
                if (!networkAllowed() && cached(batch, primary) == null) {
                    record(now(), "等待网络")
                    // Waiting for network returns true and leaves later batches for another run.
                    return true
                }
                _progress.value = _progress.value.copy(batch = index + 1, batchStartedAt = elapsed())
                val lines = dao.refreshLines(batch.map { it.id })
                // A batch whose lines were all deleted meanwhile counts as done without a request.
                val error = if (lines.isEmpty()) {
                    null
                } else {
                    digest(lines, primary, key) { digestedSomething = true }
                }
                when (error) {
                    // Done grows by the queued batch size, not the refreshed one, so progress
                    // still reaches the total when lines vanish.
                    null -> _progress.value = _progress.value.copy(done = _progress.value.done + batch.size)
                    // Auth and quota errors end the whole run; later batches are not tried.
                    LlmError.Auth, LlmError.Quota -> {
                        record(now(), failureDetail ?: error.human)
                        return false
                    }
                    // Transient errors also stop the run, but report retryFailure instead of
                    // false.
                    LlmError.Network, LlmError.Server, LlmError.RateLimit, LlmError.Format -> {
                        record(now(), failureDetail ?: error.human)
                        return retryFailure
                    }
                }
            }
            record(now(), error = null)
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: LlmInputLimitException) {
            record(at = now(), error = e.message)
            return false
        } catch (e: DigestBatchLimitException) {
            record(at = now(), error = e.message)
            return false
        } catch (_: Exception) {
            record(
                at = now(),
                error = "整理的本地数据暂时无法读取或保存，请检查存储后重试",
            )
            return false
        } finally {
            // Runs on every exit, including early returns and exceptions, so the gate is always
            // unlocked and running reset.
            finish()
        }
    }

    /**
     * Digests one batch: reuses a saved reply for the same lines, otherwise asks the model (through
     * the failover) and remembers the reply before parsing it, then saves the events and items.
     * Returns null when the batch is done, else the error that stopped it.
     */
    private suspend fun digest(
        lines: List<TranscriptLineEntity>,
        primary: LlmPreset,
        key: String,
        digested: () -> Unit,
    ): LlmError? {
        failureDetail = null
        retryFailure = true
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
        val unseparatedIds = unseparated(lines.map { it.segmentId }.distinct()).toSet()
        val unfinished = dao.unfinishedForDigest()
        val things = thingExtraction?.prepare(lines)
        val row = cached(lines, primary) ?: kotlin.run {
            val system = DigestPrompt.system(template(), today, appName) + (things?.let { "\n\n" + it.system } ?: "")
            val text = DigestPrompt.transcript(lines, zone, unseparatedIds).first
            val user = DigestPrompt.withTodoContext(
                DigestPrompt.withHotwords(text, hotwords()),
                unfinished,
                dao.ignoredForDigest(now() - IGNORED_WINDOW_MS),
            ) + (things?.input ?: "")
            val id = identity(lines)
            val ids = lines.joinToString(",") { it.id.toString() }
            check(prefs.edit().putString("inflight", id).putString("inflight-lines", ids).commit())
            val reply = try {
                settings.failover.request("整理", dao, UsagePurpose.Digest, request)(primary, key, system, user)
            } catch (e: LlmException) {
                clearInFlight()
                failureDetail = e.detail
                return e.type
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                clearInFlight()
                throw e
            }
            actualModels[id] = reply.actualModel ?: primary.model
            val pending = PendingDigest(id, ids, reply.content, today.toString(), reply.promptTokens, reply.completionTokens, things?.revision)
            val remembered = try {
                dao.rememberDigest(pending)
            } catch (e: CancellationException) {
                unsavedReply = pending
                throw e
            } catch (e: Exception) {
                // Saved at the start of the next run.
                unsavedReply = pending
                throw e
            }
            clearInFlight()
            // Some lines were deleted meanwhile; the batch is dropped.
            if (!remembered) return null
            pending
        }
        val (events, items) = try {
            DigestPrompt.parse(row.content, lines, zone, unseparatedIds)
        } catch (e: LlmException) {
            dao.removePendingDigest(row.id)
            val failures = failed(lines.first().id)
            // After a few malformed replies for the same conversation, stop retrying at once.
            if (failures >= MAX_FORMAT_FAILURES) {
                retryFailure = false
                failureDetail = "大模型连续 $failures 次返回的格式不对，请换个模型或稍后点“现在整理”重试"
            }
            return e.type
        }
        val media = events.map { it.scene in DigestPrompt.NO_ITEMS_SCENES || isMedia(it.startAt, it.endAt) }
        val model = actualModels.remove(row.id) ?: primary.model
        val at = now()
        val rows = events.mapIndexed { index, event ->
            MemoryEventEntity(
                startAt = event.startAt, endAt = event.endAt,
                scene = if (media[index]) "媒体" else event.scene,
                title = event.title, summary = event.summary,
                pointsJson = JSONArray(event.points).toString(), peopleJson = JSONArray(event.people).toString(),
                place = event.place, emotion = event.emotion, intensity = event.intensity,
                important = event.important, createdAt = at, model = model,
            ) to event.lineIds
        }
        val kept = items.filterNot { media[it.eventIndex] }
        val candidates = unfinished.map { it.id }.toSet()
        val hints = runCatching { DigestPrompt.doneHints(row.content, lines, candidates) }.getOrDefault(emptyList())
        val save: suspend () -> Unit = {
            dao.saveDigest(
                rows,
                { eventIds ->
                    kept.map { item ->
                        MemoryItemEntity(
                            eventId = eventIds[item.eventIndex], category = item.category,
                            kind = if (item.category == "待办") item.kind ?: "我要做" else null,
                            content = item.content, dueText = item.dueText, dueAt = item.dueAt,
                            who = item.who, lineId = item.lineId,
                            status = ItemStatus.Pending.name, createdAt = at,
                        )
                    }
                },
                lines.map { it.id }, at, hints, candidates,
            )
        }
        if (thingExtraction != null) thingExtraction.commit(things, row.content, events, save) else save()
        dao.removePendingDigest(row.id)
        clearFailures(lines.first().id)
        digested()
        return null
    }

    internal suspend fun withIdle(block: suspend () -> Unit) {
        gate.withLock {
            // Mutex is not reentrant, so calling withIdle from inside block suspends forever.
            block()
        }
    }

    /**
     * Yields 64 lowercase hex characters, two per digest byte.
     */
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun identity(lines: List<TranscriptLineEntity>): String =
        BATCH_PREFIX + hash(JSONArray(lines.map { it.toString() }).toString())

    private fun matches(row: PendingDigest, lines: List<TranscriptLineEntity>, primary: LlmPreset): Boolean {
        if (row.id.startsWith(BATCH_PREFIX)) {
            return row.id == identity(lines)
        }
        // Ids without the batch prefix were hashed from a preset plus the lines.
        return (settings.presets + primary).distinct().any { preset ->
            row.id == hash("$preset" + JSONArray(lines.map { it.toString() }))
        }
    }

    private suspend fun cached(lines: List<TranscriptLineEntity>, primary: LlmPreset): PendingDigest? {
        dao.pendingDigest(identity(lines))?.let { return it }
        // Fallback scan: the stored id list must equal the batch's line ids in the same order
        // before any hash is compared.
        return dao.pendingDigests().firstOrNull { digest ->
            digest.ids() == lines.map { it.id } && matches(digest, lines, primary)
        }
    }

    private fun clearInFlight() {
        val cleared =
            prefs.edit()
                .remove("inflight")
                .remove("inflight-lines")
                .commit()
        // A failed synchronous commit throws IllegalStateException instead of leaving the
        // in-flight keys behind.
        check(cleared)
    }

    private fun gapMillis(): Long = settings.pauseMinutes.value.toLong() * 60_000L

    // SETTLING. A session is closed only when every part of it is ready to be read at once:
    //
    //  1. VOICEPRINTS. When voiceprints are enabled, no segment of the session may still have
    //     voiceprint work pending.
    //
    //  2. SILENCE. Unless forced, the newest line must have ended at least `gapMillis` ago.
    //
    //  3. EVERY LINE HAS ARRIVED. No unfinished segment may lie in the window around the
    //     session (padded by `gapMillis` before its start, and after its end unless forced).
    internal suspend fun closed(session: List<TranscriptLineEntity>, force: Boolean): Boolean {
        val gap = gapMillis()
        if (voiceprintReady()) {
            val segmentIds = session.map { it.segmentId }.distinct()
            if (dao.voiceprintPending(segmentIds) > 0) return false
        }
        // The session must be non-empty, because first() and maxOf throw otherwise.
        val first = session.first().startAt
        val last = session.maxOf { it.endAt }
        if (!force && now() - last < gap) return false
        // A forced close skips the trailing pad, so segments starting after the last line do not
        // block it.
        return dao.unfinishedSegments(first - gap, if (force) last else last + gap) == 0
    }

    // Hands over a settled PREFIX of a session that has been running for at least the maximum
    // wait. The cut goes after the line that ends the longest quiet gap found among lines that
    // ended before now minus `gapMillis`, and only once at least `gapMillis` of the session lies
    // before it. The prefix always starts at the beginning of the session. Returns an empty list
    // when there is no such cut yet, or when the prefix is not settled.
    //
    // The prefix must pass the same voiceprint and "every line has arrived" checks that `closed`
    // applies to a whole session.
    internal suspend fun settledPrefix(session: List<TranscriptLineEntity>): List<TranscriptLineEntity> {
        val start = session.first().startAt
        val gap = gapMillis()

        val nowMillis = now()
        // With pauseMinutes 10 and maxWaitMinutes 30, the session's first line must have started
        // at least 40 minutes ago.
        if ((nowMillis - gap) - start < settings.maxWaitMinutes.value.toLong() * 60_000L) return emptyList()
        val preWhen = (nowMillis - gap)
        // The cut goes at the end of the longest gap seen so far; a later gap of equal length wins.
        var bestGapEnd = -1
        var bestGapLen = -1L
        var runningEnd = Long.MIN_VALUE
        // Stopping one short of the last line means a cut always leaves at least one line after
        // it, so the prefix is never the whole session.
        for (i in 0 until session.size - 1) {
            // Lines can overlap, so the running end is the latest end so far rather than this
            // line's own end.
            runningEnd = maxOf(runningEnd, session[i].endAt)
            // The running end never decreases, so once it passes the cutoff no later index can
            // qualify.
            if (runningEnd > preWhen) break // not this line's to retire yet, nor any after it
            if (runningEnd - start >= gap) {
                // This can be negative when the next line starts before the running end; a later
                // non-negative gap still outranks it.
                val gapLen = session[i + 1].startAt - runningEnd
                if (gapLen >= bestGapLen) {
                    bestGapLen = gapLen
                    bestGapEnd = i
                }
            }
        }
        if (bestGapEnd < 0) return emptyList()
        val prefix = session.subList(0, bestGapEnd + 1)

        // The prefix must pass the same voiceprint and "everything has arrived" checks that
        // `closed` uses.
        if (voiceprintReady()) {
            val segmentIds = prefix.map { it.segmentId }.distinct()
            if (dao.voiceprintPending(segmentIds) > 0) return emptyList()
        }
        val prefixEnd = prefix.maxOf { it.endAt }
        // Unlike `closed`, the window stops at the prefix's end with no trailing pad, since lines
        // after the cut stay in the session.
        if (dao.unfinishedSegments(start - gap, prefixEnd) != 0) return emptyList()

        return prefix
    }

    // Counts failed attempts per session, keyed by the id of its first line.
    private fun failed(firstLineId: Long): Int {
        // The first failure returns 1.
        val count = prefs.getInt("fail-$firstLineId", 0) + 1
        prefs.edit().putInt("fail-$firstLineId", count).apply()
        return count
    }
    private fun clearFailures(firstLineId: Long) { prefs.edit().remove("fail-$firstLineId").apply() }
    private fun record(at: Long?, error: String?) {
        // A null `at` keeps the stored run time but still replaces the error.
        prefs.edit().putLong("lastRunAt", at ?: prefs.getLong("lastRunAt", 0L))
            .putString("lastError", error).apply()
        _last.value = (at ?: _last.value.first) to error
    }
}
