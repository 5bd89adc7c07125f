/*
 * Runs a user's skills against a chat model and turns the replies into daily cards. Every entry
 * point (generate, runNow, trial, runGeneration, runDue, afterDigest) goes through run. run marks
 * the skill busy and queues it behind one mutex. attempt loads the input, builds the prompt, asks
 * the model and parses the reply. save then merges each card into its day through the DAO. Each
 * attempt writes a run row, and every kind except a trial then recomputes the next due time for
 * afterChange. Setting edits go to the skill files and trigger the same rescheduling on the scope.
 */
package app.garvimex.skills

import app.garvimex.data.MemoryDao
import app.garvimex.digest.LlmException
import app.garvimex.digest.LlmPreset
import app.garvimex.digest.LlmReply
import app.garvimex.push.Notifier
import app.garvimex.push.PushTopic
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Skills over [SkillFiles] (definitions, prompts, settings) and [SkillDao] (cards and runs): one
 * run loads the skill's input, asks the model, parses the cards, merges them into the day and
 * records the run.
 */
class LocalSkillRepository(
    private val files: SkillFiles,
    private val dao: SkillDao,
    private val memory: MemoryDao,
    private val scope: CoroutineScope,
    /** Preset and key for a skill's provider; null asks for the default one. */
    private val credentials: (String?) -> Pair<LlmPreset, String>,
    private val chat: suspend (LlmPreset, String, String, String) -> LlmReply,
    private val hotwords: () -> List<String> = { emptyList() },
    private val notifier: Notifier? = null,
    /** Gets the next due time (null: none) and whether it is called from the running worker. */
    private val afterChange: (Long?, Boolean) -> Unit = { _, _ -> },
    private val generation: SkillGeneration? = null,
    /** Digests what is still waiting; true when everything was ready. */
    private val prepareEvidence: suspend () -> Boolean = { true },
    /** True when a preset without a key can still be asked (a backup provider takes over). */
    private val isAvailable: (LlmPreset) -> Boolean = { false },
    /** The chat for drafting new skills. */
    private val onChatFailover: suspend (LlmPreset, String, String, String) -> LlmReply = chat,
    internal val now: () -> Long = LocalSkillRepositoryClock,
) : SkillRepository {
    // One lock for all skills, so only one attempt runs at a time. Merging reads a day's cards and
    // then writes them, so two runs cannot interleave on the same day.
    private val gate = Mutex()
    // Ids of skills that are waiting for the gate or holding it. An id is added before locking, so
    // a queued run already counts as busy.
    private val running = MutableStateFlow<Set<String>>(emptySet())
    // Exposed read-only as status.
    internal val state = MutableStateFlow<Map<String, SkillStatus>>(emptyMap())

    override val skills: StateFlow<List<Skill>> = files.skills
    override val status: StateFlow<Map<String, SkillStatus>> = state.asStateFlow()
    override val skillsWithCards: Flow<List<String>> = dao.skillsWithCards()
    // Without a SkillGeneration these are fixed empty flows, so status never sees queued pairs and
    // generated never changes.
    override val generating: StateFlow<Set<Pair<String, LocalDate>>> =
        generation?.generating ?: MutableStateFlow(emptySet())
    override val generated: StateFlow<Map<Pair<String, LocalDate>, SkillRunResult>> =
        generation?.generated ?: MutableStateFlow(emptyMap())

    init {
        scope.launch {
            // Emits again whenever the skills, the runs, the busy set or the queued generations
            // change. The busy ids are the running set plus the skill ids of the queued pairs. For
            // example, running {a} with generating {(b, day)} gives busy {a, b}.
            combine(files.skills, dao.runs(), running, generating) { skills, runs, busy, queued ->
                buildSkillStatuses(this@LocalSkillRepository, skills, runs, busy + queued.map { it.first })
            }.collect(StatusCollector(this@LocalSkillRepository))
        }
    }

    override fun cards(date: LocalDate): Flow<List<SkillCard>> = dao.cards(date.toEpochDay()).map { mapCardRows(it) }
    override fun cardsOf(skillId: String): Flow<List<SkillCard>> = dao.cardsOf(skillId).map { mapCardRowsOf(it) }
    override fun card(id: Long): Flow<SkillCard?> = dao.card(id).map { cardOf(it) }

    override fun generate(skillId: String, date: LocalDate) {
        // Without a SkillGeneration this becomes a fire-and-forget manual run on the scope, and
        // its result is dropped.
        if (generation != null) generation.generate(skillId, date) else scope.launch { runNow(skillId, date) }
    }

    override fun deleteCard(id: Long) {
        // The deletion time comes from now(), and the call runs on the scope so the caller does
        // not wait.
        scope.launch { dao.delete(id, now()) }
    }

    // Edits the skill's JSON through the files and then reschedules in the background. Enabling a
    // skill or changing its schedule can move the next due time.
    private fun change(skillId: String, edit: (org.json.JSONObject) -> Unit) {
        files.change(skillId, edit)
        changed()
    }

    private fun changed() {
        scope.launch { reschedule() }
    }

    override fun setEnabled(skillId: String, enabled: Boolean) = change(skillId) { it.put("enabled", enabled) }
    override fun setPreset(skillId: String, presetId: String) = change(skillId) { it.put("presetId", presetId) }
    override fun setPush(skillId: String, push: Boolean) = change(skillId) { it.put("push", push) }
    // Stores a Daily trigger under "schedule", replacing whatever trigger was stored before.
    override fun setSchedule(skillId: String, minutes: Int, weekdays: Set<Int>) =
        change(skillId) { it.put("schedule", SkillJson.trigger(SkillTrigger.Daily(minutes, weekdays))) }

    override fun prompt(skillId: String): String = files.prompt(skillId)
    override fun defaultPrompt(skillId: String): String = files.defaultPrompt(skillId)
    // On success the result carries the skill id, not the saved text.
    override fun savePrompt(skillId: String, text: String): Result<String> = files.savePrompt(skillId, text).map { skillId }
    override fun resetPrompt(skillId: String) = files.resetPrompt(skillId)

    override fun deleteMine(skillId: String) {
        files.deleteMine(skillId)
        changed()
    }

    // Reschedules only when the copy succeeded; a failure is returned untouched.
    override fun copyAsMine(skillId: String): Result<String> = files.copyAsMine(skillId).onSuccess { changed() }

    override fun saveMine(skill: Skill, prompt: String): Result<String> =
        files.saveMine(skill, prompt).map { skill.id }.onSuccess { changed() }

    override suspend fun runNow(skillId: String, date: LocalDate): SkillRunResult =
        run(skillId, date, SkillSchedule.MANUAL).result

    override suspend fun trial(skillId: String, date: LocalDate, promptOverride: String?): SkillRunResult =
        run(skillId, date, SkillSchedule.TRIAL, promptOverride).result

    /** A background "make a card now": waits for audio still being digested on the early attempts. */
    suspend fun runGeneration(skillId: String, date: LocalDate, waitForReadyAudios: Boolean): SkillAttempt {
        // prepareEvidence is always called first so pending audio gets digested. A not-ready
        // answer fails the attempt as retryable only while waiting is allowed. Once waiting is
        // off, the run goes ahead with whatever is ready.
        if (!prepareEvidence() && waitForReadyAudios) {
            return SkillAttempt(SkillRunResult.Failed("录音还在整理，稍后再试"), retryable = true)
        }
        val attempt = run(skillId, date, SkillSchedule.MANUAL)
        // When waitForReadyAudios is false the attempt is never retryable, even if the model error
        // itself was.
        return attempt.copy(retryable = attempt.retryable && waitForReadyAudios)
    }

    override suspend fun draft(conversation: List<DraftTurn>): Result<DraftStep> = try {
        // Drafting always uses the default provider, since credentials gets null.
        val (preset, key) = credentials(null)
        val reply = onChatFailover(preset, key, SkillDrafter.SYSTEM, SkillDrafter.user(conversation))
        // Once the user turns outnumber SkillDrafter.MAX_ASKS, the drafter is told to finish
        // rather than ask again.
        val mustFinish = conversation.count { it.fromUser } > SkillDrafter.MAX_ASKS
        // The new skill id is "my_" followed by the current clock in base 36.
        Result.success(SkillDrafter.step(reply.content, "my_" + now().toString(36), mustFinish))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Runs the enabled daily skills whose time has come, for today. */
    suspend fun runDue() {
        val at = now()
        for (skill in skills.value) {
            // A null next time skips the skill. A due skill runs for today's date in SKILL_ZONE,
            // one skill after another.
            val next = SkillSchedule.next(skill, dao.runsOf(skill.id), at) ?: continue
            if (next <= at) run(skill.id, SkillSchedule.date(at), SkillSchedule.DAILY)
        }
    }

    /**
     * After a digest: each enabled after-digest skill runs for the days that got new events since
     * its last automatic run, at most once per its gap unless the digest was started by hand.
     */
    suspend fun afterDigest(manual: Boolean = false) {
        val at = now()
        for (skill in skills.value) {
            // Only AfterDigest triggers take part here. Disabled and Core skills are skipped.
            val trigger = skill.trigger as? SkillTrigger.AfterDigest ?: continue
            if (!skill.enabled || skill.origin == SkillOrigin.Core) continue
            val runs = dao.runsOf(skill.id)
            val last = runs.lastOrNull { SkillSchedule.automatic(it) }
            // Gap check. With minGapMinutes 30 and the last automatic run 20 minutes ago, the
            // skill is skipped unless the digest was started by hand.
            if (!manual && last != null && at - last.at < TimeUnit.MINUTES.toMillis(trigger.minGapMinutes.toLong())) continue
            // Without any automatic run, new events are counted from the start of today in
            // SKILL_ZONE.
            val since = last?.at ?: SkillSchedule.date(at).atStartOfDay(SKILL_ZONE).toInstant().toEpochMilli()
            // Event start times become dates in a sorted set, so each day runs once, oldest first.
            val days = dao.newEventStarts(since, at).map { SkillSchedule.date(it) }.toSortedSet()
            for (day in days) {
                // A day that already has 6 automatic runs is skipped. runs is read once before the
                // loop.
                if (SkillSchedule.autoCount(runs, day) >= 6) continue
                run(skill.id, day, SkillSchedule.AFTER)
            }
        }
    }

    /** Arms the next daily run. */
    suspend fun reschedule(runningWorker: Boolean = false) {
        val at = now()
        // Earliest next due time over all skills, or null when none has one.
        val next = skills.value.mapNotNull { SkillSchedule.next(it, dao.runsOf(it.id), at) }.minOrNull()
        afterChange(next, runningWorker)
    }

    suspend fun onStartup() {
        // Run rows older than 30 days are dropped before the schedule is armed, so scheduling only
        // sees the kept history.
        dao.trimRuns(now() - TimeUnit.DAYS.toMillis(30))
        reschedule()
    }

    private suspend fun run(skillId: String, date: LocalDate, kind: String, promptOverride: String? = null): SkillAttempt {
        // Unknown ids and Core skills fail here without writing a run row.
        val skill = skills.value.firstOrNull { it.id == skillId && it.origin != SkillOrigin.Core }
            ?: return SkillAttempt(SkillRunResult.Failed("没有这个技能"))
        running.value += skillId
        try {
            return gate.withLock { attempt(skill, date, kind, promptOverride) }
        } finally {
            // Removed in finally, so a failed or cancelled run does not leave the skill marked
            // busy.
            running.value -= skillId
        }
    }

    private suspend fun attempt(skill: Skill, date: LocalDate, kind: String, promptOverride: String?): SkillAttempt {
        val (preset, key) = credentials(skill.presetId)
        // Stays 0 unless a reply or an LlmException reports usage.
        var tokens = 0L
        val attempt = try {
            // A blank key with no backup provider becomes an Auth LlmException. It is then
            // recorded like any other model failure.
            if (key.isBlank() && !isAvailable(preset)) throw LlmException(app.garvimex.digest.LlmError.Auth)
            val runs = dao.runsOf(skill.id)
            // Time of the last successful non-trial run, or null before the first one. Trials
            // never move it.
            val since = runs.lastOrNull { it.ok && it.kind != SkillSchedule.TRIAL }?.at
            val input = SkillInputs.load(dao, skill, date, since, now())
            // A trial's promptOverride replaces the stored prompt for this call only.
            val system = SkillPrompt.system(skill, promptOverride ?: files.prompt(skill.id), date)
            val reply = chat(preset, key, system, SkillInputs.user(input, hotwords()))
            tokens = reply.promptTokens + reply.completionTokens
            val manual = kind == SkillSchedule.MANUAL
            val parsed = SkillOutput.parse(reply.content, skill, date, input, now(), manual)
            // Rows beyond maxCardsPerDay are dropped before they are saved or shown.
            val rows = parsed.rows.take(skill.maxCardsPerDay)
            if (kind == SkillSchedule.TRIAL) {
                // A trial keeps nothing; its cards get negative ids so none can match a stored card.
                val cards = rows.mapIndexed { i, row -> row.copy(id = -(i + 1L)).card() }
                // An empty trial reports the parser's reason.
                SkillAttempt(if (cards.isEmpty()) SkillRunResult.Nothing(parsed.reason) else SkillRunResult.Cards(cards))
            } else {
                save(skill, rows, manual, kind, parsed.reason)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: LlmException) {
            // Usage reported by the exception wins. Otherwise the tokens already counted from the
            // reply are kept.
            tokens = e.usage?.let { it.promptTokens + it.completionTokens } ?: tokens
            SkillAttempt(SkillRunResult.Failed(e.detail), e.type.retryable)
        } catch (e: Exception) {
            SkillAttempt(SkillRunResult.Failed(e.message ?: "生成失败"))
        }
        // The text stored with the run: the card count, or the reason given.
        val text = when (val result = attempt.result) {
            is SkillRunResult.Cards -> "出了 ${result.cards.size} 张卡"
            is SkillRunResult.Nothing -> result.reason
            is SkillRunResult.Failed -> result.reason
        }
        // Every attempt writes a row, trials included; ok is false only for Failed.
        dao.run(SkillRunRow(skillId = skill.id, date = date.toEpochDay(), at = now(), ok = attempt.result !is SkillRunResult.Failed, result = text, tokens = tokens, kind = kind, retryable = attempt.retryable))
        // Trials leave the schedule alone.
        if (kind != SkillSchedule.TRIAL) reschedule()
        return attempt
    }

    private suspend fun save(skill: Skill, rows: List<SkillCardRow>, manual: Boolean, kind: String, reason: String): SkillAttempt {
        val saved = ArrayList<SkillCard>()
        // Keeps the live count from the last Full result, for the cap message.
        var full: Int? = null
        for (row in rows) {
            // The DAO replaces a live card about the same entity, or refuses when the cap is
            // reached or, on automatic runs, when the card was deleted that day.
            when (val merged = dao.mergeWithReason(row, skill.maxCardsPerDay, manual)) {
                is SkillMergeResult.Saved -> {
                    val card = merged.row.card()
                    saved += card
                    // Automatic runs push their new cards when the skill has push on.
                    if (merged.isNew && skill.push && kind != SkillSchedule.MANUAL) push(card)
                }
                is SkillMergeResult.Full -> full = merged.count
                // A card refused because it was deleted that day is skipped silently.
                SkillMergeResult.Deleted -> Unit
            }
        }
        // Any saved card wins, then the cap message, then the parser's reason. For example, one
        // Saved and two Full give Cards with one card.
        return SkillAttempt(
            when {
                saved.isNotEmpty() -> SkillRunResult.Cards(saved)
                full != null -> SkillRunResult.Nothing("今天已经有 $full 张，达到上限")
                else -> SkillRunResult.Nothing(reason)
            },
        )
    }

    // Push failures are swallowed so the run still counts. Without a notifier nothing is sent, and
    // cancellation still propagates.
    private suspend fun push(card: SkillCard) {
        try {
            notifier?.send(SkillCardPush.title(card), SkillCardPush.body(card), "garvimex://card?open=card&id=${card.id}", PushTopic.SkillCard)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
}
