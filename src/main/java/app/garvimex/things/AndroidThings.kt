/*
 * Wires the things feature into the app: createThings builds a shared LLM client, a Room-backed
 * repository whose manual draft parsing calls detect, and a DigestThingExtraction that gets
 * notifications and a one-time history skip. detect checks that a key or fallback exists, builds
 * prompts from the given lines and known things, sends one failover-wrapped request, and parses
 * the reply into proposals. It records token usage and a summary event whether the request or
 * parsing succeeds or fails. logStorage writes repository diagnostics as events in the background.
 * Callers get the repository and extraction as a pair.
 */
package app.garvimex.things

import android.content.Context
import androidx.room.withTransaction
import app.garvimex.data.CaptureDatabase
import app.garvimex.data.EventEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.LlmClient
import app.garvimex.digest.LlmError
import app.garvimex.digest.LlmException
import app.garvimex.digest.LlmReply
import app.garvimex.digest.allowsEmptyKey
import app.garvimex.usage.UsagePurpose
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/** 宿主把寻物本域接进 App：Room 仓储、LLM 抽取、本地通知，全装配在这里。 */
fun createThings(
    context: Context,
    db: CaptureDatabase,
    scope: CoroutineScope,
    settings: AndroidDigestSettings,
    template: () -> String,
): Pair<RoomThingRepository, DigestThingExtraction> {
    // One client with a 20-second whole-call timeout serves every manual detection made through
    // this repository.
    val llm = LlmClient(OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build())
    // Inside parseDraft, things are ranked by their row's updatedAt, newest first, before taking
    // 200. With 250 things, the 50 oldest never reach the prompt.
    val repository =
        RoomThingRepository(
            db,
            scope,
            parseDraft = { transcript ->
                // 手动检测：把传入文本包成一条伪转写行，连同最近更新的 200 个物品交给模型；
                // 检测不推进 watermark
                val thingRows = db.things().allThings()
                val recent =
                    things(thingRows, db.things().allRecords())
                        .sortedByDescending { t -> thingRows.first { it.id == t.id }.updatedAt }
                        .take(200)
                val faux =
                    app.garvimex.data.TranscriptLineEntity(
                        1,
                        0,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        transcript,
                        null,
                        "我",
                    )
                val rows = detect(settings, template, db, llm, listOf(faux), recent)
                ThingDrafts(
                    rows.map {
                        // valueOf throws IllegalArgumentException when the model's action or owner
                        // text is not an exact constant name, and that failure escapes
                        // parseDraft.
                        ThingDraft(
                            name = it.row.name,
                            action = ThingAction.valueOf(it.row.action),
                            place = it.row.place,
                            who = it.row.who,
                            owner = ThingOwner.valueOf(it.row.owner),
                            thingId = it.row.thingId,
                        )
                    },
                    available = true,
                )
            },
            problem = { message -> logStorage(scope, db, message) },
        )
    val notifications = ThingNotifications(context)
    // This preferences file holds only the historySkipped flag used below.
    val prefs = context.getSharedPreferences("things", Context.MODE_PRIVATE)
    // 首次启动时跳过 30 分钟之前的历史转写
    val cutoff = System.currentTimeMillis() - 30 * 60 * 1000L
    // The cutoff is captured when createThings runs, not when initialize runs, so a later
    // initialize still skips only lines older than that moment.
    val extraction =
        DigestThingExtraction(
            db,
            repository,
            template,
            initialize = {
                if (!prefs.getBoolean("historySkipped", false)) {
                    // The watermark is rewritten inside a transaction so no other writer sees the
                    // state half-updated.
                    db.withTransaction {
                        val state = db.things().state() ?: ThingWatchState()
                        // A null result means no line predates the cutoff. 0 then leaves the
                        // existing watermark in place through max, so a stored 40 with latest 55
                        // becomes 55, and 40 with null stays 40.
                        val latest = db.things().maxLineIdBefore(cutoff) ?: 0
                        // 水位取较大者，其余前段字段保留，末两项清空
                        db.things().state(
                            ThingWatchState(
                                state.component1(),
                                max(state.watermark, latest),
                                state.component3(),
                                state.component4(),
                                null,
                                0,
                            ),
                        )
                    }
                    // The flag is set only after the transaction returns, so a throwing
                    // transaction leaves it unset and the skip runs again next launch.
                    prefs.edit().putBoolean("historySkipped", true).apply()
                }
            },
            notify = notifications::show,
        )
    return repository to extraction
}

/** 手动检测：调用模型从给定转写行中提取物品提案，并把用量与结果记入本机事件。 */
private suspend fun detect(
    settings: AndroidDigestSettings,
    template: () -> String,
    db: CaptureDatabase,
    llm: LlmClient,
    completions: List<TranscriptLineEntity>,
    things: List<Thing>,
): List<ThingProposal> {
    val preset = settings.preset
    val key = settings.readKey()
    // Any one of these conditions is enough: a non-blank key, a preset that accepts an empty key,
    // or a backup provider that failover can switch to.
    val ready = key.isNotBlank() || preset.allowsEmptyKey() || settings.failover.hasBackup(preset)
    if (!ready) throw LlmException(LlmError.Auth)
    // Manual detection passes no surrounding context lines, so the context count in the event is
    // always 0.
    val context = emptyList<TranscriptLineEntity>()
    val known = ThingPrompt.known(completions, context, things)
    val system = ThingPrompt.system(template())
    val user = ThingPrompt.input(completions, context, known, auto = true)
    suspend fun record(reply: LlmReply?, outcome: String, results: Int) {
        // NonCancellable lets the usage and event writes finish even if the caller's coroutine is
        // cancelled mid-request.
        withContext(NonCancellable) {
            reply?.let {
                db.memory().addUsage(
                    LocalDate.now().toString(),
                    it.promptTokens,
                    it.completionTokens,
                    UsagePurpose.Things,
                )
            }
            // A failed event insert is swallowed so it cannot replace the request's own result or
            // exception.
            runCatching {
                db.capture().event(
                    EventEntity(
                        0,
                        System.currentTimeMillis(),
                        "ThingsUsage",
                        "mode=manual outcome=$outcome lines=${completions.size} context=${context.size} " +
                            "known=${known.size} inputChars=${system.length + user.length} " +
                            "promptTokens=${reply?.promptTokens ?: 0L} " +
                            "completionTokens=${reply?.completionTokens ?: 0L} results=$results",
                        null,
                        null,
                    ),
                )
            }
        }
    }
    val reply =
        try {
            // request returns a function, which is then called with the preset, key and both
            // prompts.
            settings.failover.request("寻物", db.memory(), UsagePurpose.Things, llm::chatJson)(preset, key, system, user)
        } catch (t: Throwable) {
            record(null, "failed", 0)
            throw t
        }
        val rows =
            try {
                ThingPrompt.parse(
                    reply.content,
                    completions,
                    known.map { it.id }.toSet(),
                    System.currentTimeMillis(),
                )
            } catch (t: Throwable) {
                // The reply exists here, so its tokens are still counted even though parsing
                // failed.
                record(reply, "failed", 0)
                throw t
            }
        record(reply, "ok", rows.size)
    return rows
}

/** 把仓储诊断消息异步写入本机事件表。 */
private fun logStorage(
    scope: CoroutineScope,
    db: CaptureDatabase,
    message: String,
) {
    // The launch returns at once; callers do not wait for the event to be stored.
    scope.launch {
        db.capture().event(
            EventEntity(
                0,
                System.currentTimeMillis(),
                "ThingsStorage",
                message,
                null,
                null,
            ),
        )
    }
}
