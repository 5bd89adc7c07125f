/*
 * Tracks background generation jobs keyed by skill id and date, publishing which keys are running
 * and the last result for each. generate marks a key active, enqueues unique work for it, then
 * observes that work until it finishes, decodes its output and records the result. The init
 * collector re-attaches observers to unfinished tagged work that no observer covers yet. All
 * updates to the active set happen under a shared lock, so a key is observed by one caller at a
 * time. The companion's request and output define the tags and data format that key and decode
 * read back.
 */
package app.garvimex.skills

import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SkillGeneration(
    private val work: WorkManager,
    private val dao: SkillDao,
    private val scope: CoroutineScope,
) {
    /**
     * Guards check-then-begin sequences so two callers cannot both start the same key.
     */
    private val lock = Any()
    private val active = MutableStateFlow<Set<Pair<String, LocalDate>>>(emptySet())
    private val results = MutableStateFlow<Map<Pair<String, LocalDate>, SkillRunResult>>(emptyMap())
    val generating: StateFlow<Set<Pair<String, LocalDate>>> = active.asStateFlow()
    val generated: StateFlow<Map<Pair<String, LocalDate>, SkillRunResult>> = results.asStateFlow()

    init {
        // Starts tracking any unfinished tagged work that is not already being observed.
        scope.launch {
            // Each emission is the full list of tagged work, so already-active keys are skipped
            // instead of observed twice.
            work.getWorkInfosByTagFlow(TAG).collect { infos ->
                synchronized(lock) {
                    infos.filterNot { it.state.isFinished }.forEach { info ->
                        val key = info.key() ?: return@forEach
                        if (key in active.value) return@forEach
                        begin(key)
                        // Launched separately so the wait for completion runs outside the lock.
                        scope.launch { observe(key, info.id) }
                    }
                }
            }
        }
    }

    fun generate(id: String, date: LocalDate) {
        synchronized(lock) {
            val key = id to date
            // A key already running is ignored, so repeated taps start nothing new.
            if (key in active.value) return
            begin(key)
            scope.launch {
                try {
                    // KEEP leaves existing unfinished work under the same name in place instead of
                    // replacing it.
                    work.enqueueUniqueWork(
                        name(id, date),
                        ExistingWorkPolicy.KEEP,
                        request(id, date),
                    ).result.await()
                    // The first non-empty list is read because the info may not be visible right
                    // after enqueueing; it can belong to work kept by KEEP.
                    val info = work.getWorkInfosForUniqueWorkFlow(name(id, date)).first { it.isNotEmpty() }.first()
                    observe(key, info.id)
                } catch (error: CancellationException) {
                    // Rethrown so scope cancellation stops the coroutine instead of being recorded
                    // as a failure.
                    throw error
                } catch (_: Exception) {
                    finish(key, SkillRunResult.Failed("后台任务未能启动，请重试"))
                }
            }
        }
    }

    /**
     * Not synchronized itself; callers hold the lock. Clearing the old result keeps stale output
     * from showing during a new run.
     */
    private fun begin(key: Pair<String, LocalDate>) {
        active.value += key
        results.value -= key
    }

    private suspend fun observe(key: Pair<String, LocalDate>, id: java.util.UUID) {
        val info = work.getWorkInfoByIdFlow(id).filterNotNull().first { it.state.isFinished }
        // Output that decode cannot read becomes a failure, with separate text for cancelled work.
        val result = decode(info.outputData, key) ?: SkillRunResult.Failed(
            if (info.state == WorkInfo.State.CANCELLED) "后台生成已取消，请重试" else "后台生成失败，请重试"
        )
        finish(key, result)
    }

    private fun finish(key: Pair<String, LocalDate>, result: SkillRunResult) {
        synchronized(lock) {
            // The result is stored before the key leaves the active set.
            results.value += key to result
            active.value -= key
        }
    }

    private suspend fun decode(data: Data, key: Pair<String, LocalDate>): SkillRunResult? = when (data.getString("result")) {
        "cards" -> {
            // Only stored ids that still exist in that day's rows become cards; a missing array
            // yields an empty list.
            val ids = data.getLongArray("cards")?.toSet().orEmpty()
            val cards = dao.dayRows(key.first, key.second.toEpochDay()).filter { it.id in ids }.map { it.card() }
            SkillRunResult.Cards(cards)
        }
        "nothing" -> SkillRunResult.Nothing(data.getString("reason").orEmpty())
        "failed" -> SkillRunResult.Failed(data.getString("reason").orEmpty())
        else -> null
    }

    companion object {
        const val TAG = "skill-generation"
        const val SKILL = "skill"
        const val DATE = "date"
        private const val KEY_TAG = "$TAG-key:"

        /**
         * Unique work name, so each id and date pair has at most one unfinished job under KEEP.
         */
        fun name(id: String, date: LocalDate) = "$TAG:$id:$date"

        fun request(id: String, date: LocalDate): OneTimeWorkRequest = OneTimeWorkRequestBuilder<SkillGenerationWork>()
            .setInputData(workDataOf(SKILL to id, DATE to date.toString()))
            .addTag(TAG)
            .addTag("$KEY_TAG$id:$date")
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        private fun WorkInfo.key(): Pair<String, LocalDate>? {
            val value = tags.firstOrNull { it.startsWith(KEY_TAG) }?.removePrefix(KEY_TAG) ?: return null
            // Splitting at the last colon lets ids contain colons, because an ISO date has none; a
            // tag that does not parse yields null and is skipped.
            return runCatching { value.substringBeforeLast(':') to LocalDate.parse(value.substringAfterLast(':')) }.getOrNull()
        }

        /**
         * Inverse of decode: cards travel as ids only, and reasons are cut to 1000 characters to
         * keep the output data small.
         */
        internal fun output(result: SkillRunResult): Data = when (result) {
            is SkillRunResult.Cards -> workDataOf(
                "result" to "cards",
                "cards" to result.cards.map { it.id }.toLongArray(),
            )
            is SkillRunResult.Nothing -> workDataOf("result" to "nothing", "reason" to result.reason.take(1_000))
            is SkillRunResult.Failed -> workDataOf("result" to "failed", "reason" to result.reason.take(1_000))
        }
    }
}
