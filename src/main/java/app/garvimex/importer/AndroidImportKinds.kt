/*
 * Chooses, remembers and applies the kind of imported audio recordings on Android, and keeps their
 * summaries moving through a unique WorkManager job. The last chosen kind is saved in shared
 * preferences and mirrored in a StateFlow that the suggestion logic reads. create builds the
 * summarizer from bundled skill assets and the LLM client, then hands it to the engine. The init
 * block watches import rows and enqueues summary work once a record is ready. Kind changes and
 * regenerations run on the given scope in IO and then enqueue the work again.
 */
package app.garvimex.importer

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.allowsEmptyKey
import app.garvimex.skills.SKILL_ZONE
import app.garvimex.skills.SkillJson
import app.garvimex.skills.SkillOrigin
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class AndroidImportKinds(
    private val context: Context,
    private val db: CaptureDatabase,
    private val importer: AndroidAudioImporter,
    private val scope: CoroutineScope,
    internal val engine: ImportKindEngine,
    private val transcribe: () -> Unit
) : ImportKinds {
    private val prefs = context.getSharedPreferences("import-kinds", Context.MODE_PRIVATE)
    /**
     * If the stored name no longer matches a kind, valueOf throws and runCatching turns that into
     * null, so construction does not fail.
     */
    private val last = MutableStateFlow(prefs.getString("last", null)?.let {
        runCatching { ImportKind.valueOf(it) }.getOrNull()
    })
    override val lastKind: StateFlow<ImportKind?> = last.asStateFlow()

    companion object {
        internal fun enqueue(context: Context) {
            // APPEND_OR_REPLACE queues the new request after any pending request with this unique
            // name. Retries back off exponentially, starting at 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork("import-summaries", ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequest.Builder(ImportSummaryWork::class.java).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
        }
        internal fun create(
            context: Context, db: CaptureDatabase, importer: AndroidAudioImporter, scope: CoroutineScope,
            settings: AndroidDigestSettings, llm: LlmClient, speakers: ImportSpeakers,
            idle: suspend (suspend () -> Unit) -> Unit, afterChange: () -> Unit, afterTranscripts: suspend () -> Unit
        ): AndroidImportKinds {
            // Assets are found by the lowercased kind name: a kind X reads
            // skills/import_x/skill.json and skills/import_x/prompt.md.
            val summary = ImportSummary({kind ->
                val skill = SkillJson.parse(context.assets.open("skills/import_${kind.name.lowercase()}/skill.json").bufferedReader().use { it.readText() }, SkillOrigin.Builtin).skill
                skill to context.assets.open("skills/import_${kind.name.lowercase()}/prompt.md").bufferedReader().use { it.readText() }
            }, { prompt, text ->
                val (preset, key) = settings.skillCredentials(null)
                // Fails with an auth error before any request only when all three hold: the key is
                // blank, the preset does not allow an empty key, and failover has no backup.
                if (key.isBlank() && !allowsEmptyKey(preset) && !settings.failover.hasBackup(preset)) throw LlmException(LlmError.Auth)
                val reply = settings.failover.request("导入纪要", db.memory(), UsagePurpose.Skill) { p, k, pr, tx -> llm.chatJson(p, k, pr, tx) }(preset, key, prompt, text)
                // Runs under NonCancellable so token usage is still recorded if the caller is
                // cancelled after the reply arrives.
                withContext(NonCancellable) { db.memory().addUsage(LocalDate.now().toString(), reply.promptTokens, reply.completionTokens, UsagePurpose.Skill) }
                reply
            })
            // The afterChange callback becomes the transcribe hook that changeKind calls.
            return AndroidImportKinds(context, db, importer, scope, ImportKindEngine(db, summary, speakers::prepare, idle, afterTranscripts), afterChange)
        }
    }

    init {
        scope.launch(Dispatchers.IO) {
            // Enqueues once at startup, then again for each new ready set. A record is ready when
            // ingest is complete, a summary is requested, it is not already summarizing, no
            // segment is Pending or Running, and every Done segment has voiceprint processing.
            // Rows are reduced to id, revision and segment statuses, so distinctUntilChanged skips
            // emissions with no relevant change.
            enqueue(context)
            // Schedule summary work whenever a record becomes ready to be summarized.
            db.imports().observe().map { rows -> rows.filter { it.row.ingestComplete && it.row.summaryRequested && it.row.status != "Summarizing" && it.segments.all { segment -> segment.status !in setOf("Pending", "Running") && (segment.status != "Done" || segment.voiceprintProcessedAt != null) } }.map { Triple(it.row.id, it.row.revision, it.segments.map { segment -> segment.status }) } }.distinctUntilChanged().collect { if (it.isNotEmpty()) enqueue(context) }
        }
    }

    override suspend fun suggest(pendingId: String): KindSuggestion = withContext(Dispatchers.IO) {
        val value = importer.entry(pendingId) ?: throw ImportFailure("导入文件已不存在")
        // The first call passes false for dual. importer.dual is consulted only when that first
        // call does not give CallFolder.
        ImportKindPolicy.suggest(value.pending.info.displayName, value.source, false, last.value).takeIf { it.reason == KindReason.CallFolder } ?: ImportKindPolicy.suggest(value.pending.info.displayName, value.source, importer.dual(pendingId), last.value)
    }

    override fun start(pendingId: String, startAt: Long, asr: TranscribeSource, kind: ImportKind) {
        val value = importer.entry(pendingId) ?: return
        // Unknown ids and imports that have already started are ignored.
        if (value.startAt != null) return
        // commit writes synchronously, and check throws if the write fails, before the flow or the
        // import are touched.
        check(prefs.edit().putString("last", kind.name).commit()); last.value = kind; importer.startKind(pendingId, startAt, asr, kind)
    }

    override fun startBatch(pendingIds: List<String>, startAts: List<Long>, asr: TranscribeSource, kind: ImportKind, merge: Boolean) {
        require(pendingIds.size == startAts.size && pendingIds.distinct().size == pendingIds.size)
        // Every file is validated before any import starts, so one missing or already started file
        // rejects the whole batch.
        val files = pendingIds.mapIndexed { index, id -> val value = importer.entry(id) ?: throw IllegalArgumentException("导入文件已不存在"); require(value.startAt == null) { "文件已经开始导入" }; ImportKindPolicy.BatchFile(id, startAts[index], value.pending.info.durationMillis, value.pending.info.suggestedStartAt != null) }
        check(prefs.edit().putString("last", kind.name).commit()); last.value = kind; importer.startBatch(ImportKindPolicy.batch(files, merge), asr, kind)
    }

    /**
     * The day runs from midnight of date to midnight of the next day in SKILL_ZONE, in epoch
     * milliseconds.
     */
    override fun records(date: LocalDate): Flow<List<ImportRecord>> = db.imports().day(date.atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli(), date.plusDays(1).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()).map { rows -> rows.map { it.record() } }
    override fun record(id: Long): Flow<ImportRecord?> = db.imports().observe(id).map { it?.record() }
    // A new kind means a new summary, made with that kind's skill.
    override fun changeKind(recordId: Long, kind: ImportKind) { scope.launch(Dispatchers.IO) { engine.change(recordId, kind); engine.regenerate(recordId); transcribe(); enqueue(context) } }
    /**
     * Regenerates with the current kind and does not trigger transcription.
     */
    override fun regenerate(recordId: Long) { scope.launch(Dispatchers.IO) { engine.regenerate(recordId); enqueue(context) } }
}
