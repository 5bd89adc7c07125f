/*
 * Keeps daily reviews in Room and turns the material between two daily cutoffs into a saved
 * review, either through the chat model or, for stale starred entries alone, locally. Manual
 * requests go through a WorkManager-backed ManualReviewGeneration, while scheduled and queued work
 * calls run(). run() holds a mutex around generateReview(), maps its exceptions to a user-facing
 * error and ends by resetting the generating flag. A single StateFlow carries the generating
 * stage, the last error and the settings. The settings and the last error are mirrored in
 * SharedPreferences, so they survive a restart and are read back by initialState().
 */
package app.garvimex.review

import android.content.SharedPreferences
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.work.WorkManager
import app.garvimex.data.MemoryDao
import app.garvimex.data.ReviewDao
import app.garvimex.data.ReviewEntity
import app.garvimex.data.ReviewInput
import app.garvimex.digest.LlmException
import app.garvimex.digest.LlmInputLimitException
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply
import app.garvimex.digest.allowsEmptyKey
import app.garvimex.envsound.EnvSoundPresentation
import app.garvimex.push.ChannelNotifier
import app.garvimex.push.Notifier
import app.garvimex.push.PushTopic
import app.garvimex.usage.UsagePurpose
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Room-backed daily reviews, with the generation state and the last error kept in preferences.
 */
class RoomReviewRepository(
    private val dao: ReviewDao,
    private val memory: MemoryDao,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val credentials: () -> Pair<LlmPreset, String>,
    private val chat: suspend (LlmPreset, String, String, String) -> LlmReply,
    private val template: () -> String,
    /** Application name passed to the system prompt. */
    private val appName: String,
    private val notifier: Notifier,
    private val reschedule: (Int) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /** Updates daily memory for the reviewed date after a scheduled run. */
    private val dailyMemory: suspend (LocalDate) -> Unit = RoomReviewRepositoryNoOp,
    private val beforeReview: suspend () -> Boolean = RoomReviewRepositoryAlwaysTrue,
    /** Without a WorkManager, manual generation only reports a failure. */
    work: WorkManager? = null,
    private val hasBackup: (LlmPreset) -> Boolean = { false },
) : ReviewRepository {
    // Seeded from preferences, so a restart shows the saved cutoff, the push setting and the last
    // error before any run happens.
    private val mutable = MutableStateFlow(initialState())
    override val state: StateFlow<ReviewState> = mutable.asStateFlow()

    // Null when no WorkManager was given, and generateNow() then only records a failure.
    private val generation = work?.let {
        ManualReviewGeneration(
            it,
            scope,
            { pending ->
                mutable.update {
                    // The queue callback never hides an active run: while running is true the flag
                    // stays on and the current stage text is kept. Otherwise a pending request
                    // shows the queued stage.
                    current ->
                    current.copy(
                        generating = running || pending,
                        stage = when {
                            running -> current.stage
                            pending -> "排队中…"
                            else -> null
                        },
                    )
                }
            },
            { date, message -> error(message, date) },
        )
    }

    // Serialises run() calls, so two generations never write the state or the same day's row at
    // the same time.
    private val gate = Mutex()
    // Set while run() is generating.
    @Volatile private var running = false

    // Any stored error that begins with the detailed failure prefix is replaced by the generic
    // retry text at startup.
    private fun initialState(): ReviewState {
        // A missing key yields null, which means no error is shown.
        val recorded = prefs.getString("lastError", null)
        return ReviewState(
            generating = false,
            lastError = recorded?.let { if (it.startsWith("生成失败：")) "生成失败，请稍后重试" else it },
            dailyAtMinutes = prefs.getInt("dailyAtMinutes", 22 * 60).coerceIn(0, 24 * 60 - 1),
            pushEnabled = prefs.getBoolean("pushEnabled", true),
            lastErrorDate = prefs.getString("lastErrorDate", null)
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        )
    }

    // Combined with the presentation change flow, so a cached row is re-decorated whenever that
    // presentation changes, even if the row is unchanged.
    override fun daily(date: LocalDate): Flow<DailyReview?> = combine(
        dao.daily(date.toString()),
        EnvSoundPresentation.changes(),
    ) { it, _ -> it?.toModel() }.flowOn(Dispatchers.IO)

    // The list is remapped on every emission of either source, and each row is decorated by
    // toModel().
    override fun recent(): Flow<List<DailyReview>> = combine(
        dao.recent(),
        EnvSoundPresentation.changes(),
    ) { rows, _ -> rows.map { it.toModel() } }.flowOn(Dispatchers.IO)

    // Schedules work only; progress and errors come back through the callbacks wired into
    // generation.
    override fun generateNow(date: LocalDate) {
        val manager = generation
        if (manager == null) {
            error("生成失败，请稍后重试", date)
            return
        }
        manager.generate(date)
    }

    /** Re-checks the window whenever the daily cutoff or the underlying material changes. */
    override fun hasMaterial(date: LocalDate): Flow<Boolean> = combine(
        state.map { it.dailyAtMinutes }.distinctUntilChanged(),
        dao.materialChanges(SimpleSQLiteQuery("SELECT 1")),
    ) { minutes, _ -> material(date, minutes, zone()).second != null }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    /** User-facing calendar span: the fixed previous-day cutoff through this date's cutoff. */
    override fun windowText(date: LocalDate): String {
        // Example: 1320 minutes renders as "22:00" and 450 as "7:30". The hour is not padded, but
        // the minutes are padded to two digits, so 5 renders as "0:05".
        val offset = state.value.dailyAtMinutes
        // Both ends use the same current cutoff, so the text follows the setting and not the
        // cutoff used by a past run.
        fun label(value: LocalDate): String =
            "${value.monthValue}月${value.dayOfMonth}日 ${offset / 60}:${(offset % 60).toString().padStart(2, '0')}"
        return "${label(date.minusDays(1))} – ${label(date)}"
    }

    /**
     * Loads the input between the previous day's cutoff and this date's cutoff. The input is null
     * when it has no events, items or stale starred entries.
     */
    private suspend fun material(
        date: LocalDate,
        dailyAtMinutes: Int,
        zone: ZoneId,
    ): Pair<Long, ReviewInput?> {
        // The window is half of each neighbouring day. With a 22:00 cutoff it runs from 22:00 on
        // the previous day to 22:00 on this date, in the given zone.
        val start = ReviewTime.cutoff(date.minusDays(1), dailyAtMinutes, zone)
            .toInstant().toEpochMilli()
        val end = ReviewTime.cutoff(date, dailyAtMinutes, zone).toInstant().toEpochMilli()
        // dao.reviewInput receives the window as epoch milliseconds, start first, then end.
        val material = dao.reviewInput(start, end)
        val pending = material.events.isEmpty() &&
            material.items.isEmpty() &&
            material.starredStale.isEmpty()
        // The end is returned even when the input is empty, so callers can compare it with a saved
        // review's generatedAt.
        return end to material.takeUnless { pending }
    }

    override fun setDailyAt(minutes: Int) {
        // Example: 1500 becomes 1439 and -10 becomes 0, so the stored value is always a minute of
        // the day.
        val bounded = minutes.coerceIn(0, 24 * 60 - 1)
        prefs.edit().putInt("dailyAtMinutes", bounded).apply()
        mutable.update { it.copy(dailyAtMinutes = bounded) }
        // Receives the clamped value, not the raw argument.
        reschedule(bounded)
    }

    override fun setPushEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("pushEnabled", enabled).apply()
        mutable.update { it.copy(pushEnabled = enabled) }
    }

    // Returns true only when an LlmException reports a retryable type; the caller can use that to
    // try again.
    internal suspend fun run(date: LocalDate, scheduled: Boolean): Boolean {
        gate.withLock {
            var retry = false
            try {
                generateReview(date, scheduled)
            } catch (limit: LlmInputLimitException) {
                // An input-limit failure reports its message and leaves retry false.
                error(limit.message, date)
            } catch (e: LlmException) {
                error(e.detail, date)
                retry = e.type.retryable
            } catch (cancelled: CancellationException) {
                // Cancellation and non-Exception throwables still clear the generating state
                // before propagating.
                endRun()
                throw cancelled
            } catch (e: Exception) {
                // Any other failure shows only the generic text, not the exception detail.
                error("生成失败，请稍后重试", date)
            } catch (e: Throwable) {
                endRun()
                throw e
            }
            // Reached after every handled outcome, including early returns inside
            // generateReview(), which record their own messages.
            endRun()
            return retry
        }
    }

    // Runs one generation; run() turns its exceptions into the reported error.
    private suspend fun generateReview(date: LocalDate, scheduled: Boolean) {
            // Set before the stage text, so a queue callback during the wait keeps this run's
            // stage.
            running = true
            mutable.update {
                it.copy(generating = true, stage = "正在转写和整理还没处理的录音…")
            }
            // Waits up to ten minutes for pending recordings; a failure only marks them as incomplete.
            val complete = try {
                // A timeout gives null, so both a timeout and a false result count as incomplete
                // while generation goes on.
                withTimeoutOrNull(10 * 60_000L) { beforeReview() } == true
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                false
            }

            mutable.update { it.copy(stage = "正在写回顾…") }
            // The zone is read once, so the window, the prompt and the usage date all use the same
            // zone.
            val reviewZone = zone()
            // The cutoff is read once, so a change made during the run does not split the window
            // from the prompt.
            val dailyAt = state.value.dailyAtMinutes
            val (end, material) = material(date, dailyAt, reviewZone)
            // Nothing is saved when the window is empty. A scheduled run clears the last error
            // silently, while a manual run names the empty window.
            if (material == null) {
                error(
                    if (scheduled) null
                    else "${windowText(date)} 没有可写进回顾的事",
                    date,
                )
                return
            }
            var entity: ReviewEntity? = null
            if (scheduled) {
                // An automatic run keeps a review that was generated after this window closed.
                val current = dao.daily(date.toString()).first()
                // A review generated at or after the window end already covers the whole window.
                // It is reused, and the memory update and push below still run.
                if (current != null && current.generatedAt >= end) {
                    entity = current
                }
            }
            if (entity == null) {
            val review: Pair<String, List<ReviewSection>>
            val model: String
            // Stale starred entries alone do not need the model, credentials or a token budget.
            if (material.events.isEmpty() && material.items.isEmpty()) {
                // Only stale starred entries: the follow-up is built locally without the model.
                review = ReviewPrompt.staleOnly(material, reviewZone)
                model = "local-starred-followup"
            } else {
            val (preset, key) = credentials()
            // A blank key is accepted for presets that allow it or when a backup exists.
            if (key.isBlank() && !allowsEmptyKey(preset) && !hasBackup(preset)) {
                error("还没填写整理模型的密钥", date)
                return
            }
            val system = ReviewPrompt.system(template(), appName)
            val dailyPrompt = ReviewPrompt.input(date, material, reviewZone, dailyAt)
            val promptInput = try {
                // When the input is too large and there is no backup, the limit exception reaches
                // run(), which reports its message without a retry.
                ReviewInputBudget.fit(dailyPrompt, system, preset)
            } catch (limit: LlmInputLimitException) {
                // With a backup configured, the untrimmed input is still sent.
                if (!hasBackup(preset)) throw limit
                dailyPrompt
            }
            val reply = chat(preset, key, system, promptInput)
            // Usage is recorded under the local date of the reply, not the reviewed date, and
            // before parsing, so tokens are counted even when the reply is rejected.
            memory.addUsage(
                Instant.ofEpochMilli(now()).atZone(reviewZone).toLocalDate().toString(),
                reply.promptTokens,
                reply.completionTokens,
                UsagePurpose.Review,
            )
            // Falls back to the preset's model when the reply does not name one.
            model = reply.actualModel ?: preset.model
            review = try {
                ReviewPrompt.parse(reply.content, material, reviewZone)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // A malformed reply leaves any earlier review for the date untouched.
                error("模型返回的格式不对，换个模型或稍后再试", date)
                return
            }
            }
            // A daily review spans one day, so the start and end dates are the same.
            entity = ReviewEntity(
                startDate = date.toString(),
                endDate = date.toString(),
                brief = review.first,
                sectionsJson = ReviewPrompt.encode(review.second),
                generatedAt = now(),
                model = model,
            )
            dao.save(entity)
            }
            // Only scheduled runs update daily memory and send the push.
            if (scheduled) {
                dailyMemory(date)
                // The push setting is read at send time, so a toggle made during generation
                // applies.
                if (state.value.pushEnabled) {
                    try {
                        val link = "garvimex://review?open=review&date=$date"
                        // Only a ChannelNotifier also receives the decorated review model.
                        if (notifier is ChannelNotifier) {
                            notifier.send(
                                "今日回顾",
                                entity.brief,
                                link,
                                PushTopic.DailyReview,
                                entity.toModel(),
                            )
                        } else {
                            notifier.send(
                                "今日回顾",
                                entity.brief,
                                link,
                                PushTopic.DailyReview,
                            )
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        // The review is already saved; only the delivery failed.
                        error("回顾已生成，通知发送失败，请检查通知权限", date)
                        // This return skips the final error update, so the delivery message is not
                        // overwritten by the incomplete-recordings message.
                        return
                    }
                }
            }
            // On full success this clears any earlier error. After an incomplete wait the review
            // is still saved, but this warning is shown.
            error(
                if (complete) null
                else "已用现有内容生成；还有录音没整理完",
                date,
            )
    }

    private fun endRun() {
        running = false
        // If a manual request is still queued, the UI stays in the generating state with the
        // queued stage instead of going idle.
        val pending = generation?.isActive() == true
        mutable.update {
            it.copy(
                generating = pending,
                stage = if (pending) "排队中…" else null,
            )
        }
    }

    /** Stores the message with its date; a null message clears both. */
    private fun error(message: String?, date: LocalDate) {
        // The date is stored only when there is a message, so the error and its date are set or
        // cleared together.
        val reportedDate = message?.let { date }
        prefs.edit()
            .putString("lastError", message)
            .putString("lastErrorDate", reportedDate?.toString())
            .apply()
        mutable.update { it.copy(lastError = message, lastErrorDate = reportedDate) }
    }

    // The review date comes from startDate, and the sections are decoded from the stored JSON
    // before presentation decoration.
    private fun ReviewEntity.toModel() = EnvSoundPresentation.decorate(
        DailyReview(
            date = LocalDate.parse(startDate),
            brief = brief,
            sections = ReviewPrompt.decode(sectionsJson),
            generatedAt = generatedAt,
        ),
    )
}
