/*
 * Runs one background generation per date through WorkManager and tracks which dates are in
 * flight. generate enqueues uniquely named work per date, observe waits for it to finish, and
 * finish reports any failure and drops the date. At startup the tag flow re-adopts unfinished jobs
 * by reading the date back from their tag. The set is only touched under one lock, and changed is
 * called while holding it.
 */
package app.garvimex.review

import androidx.concurrent.futures.await
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Tracks which manual reviews are being generated and reports whether any are still running,
// also picking up unfinished work that was queued earlier.
class ManualReviewGeneration(
    private val work: WorkManager, private val scope: CoroutineScope,
    private val changed: (Boolean) -> Unit, private val failed: (LocalDate, String) -> Unit,
) {
    private val active = linkedSetOf<LocalDate>(); private val lock = Any()
    init {
        scope.launch {
            work.getWorkInfosByTagFlow(TAG).collect { infos ->
                infos.filter { !it.state.isFinished }.forEach { info ->
                    val date = info.tags.firstOrNull { it.startsWith(DATE_TAG) }
                        ?.removePrefix(DATE_TAG)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return@forEach
                    // add returning false skips dates already tracked, so a date started by
                    // generate gets no second observer.
                    synchronized(lock) { if (active.add(date)) { changed(true); scope.launch { observe(date, info.id) } } }
                }
            }
        }
    }
    fun isActive(): Boolean = synchronized(lock) { active.isNotEmpty() }

    fun generate(date: LocalDate) = synchronized(lock) {
        // With KEEP an existing unfinished job wins and this request is dropped, so observation
        // falls back from the request's id to any unfinished job, then to the first. Cancellation
        // is rethrown so a cancelled scope is not reported as a failure.
        if (active.add(date)) { changed(true); scope.launch { try { val request = request(date); work.enqueueUniqueWork(name(date), ExistingWorkPolicy.KEEP, request).result.await(); val infos = work.getWorkInfosForUniqueWorkFlow(name(date)).first { it.isNotEmpty() }; observe(date, (infos.find { it.id == request.id } ?: infos.find { !it.state.isFinished } ?: infos.first()).id) } catch (e: CancellationException) { throw e } catch (_: Exception) { finish(date, "生成失败，请稍后重试") } } }
    }
    private suspend fun observe(date: LocalDate, id: UUID) = try {
        val info = work.getWorkInfoByIdFlow(id).filterNotNull().first { it.state.isFinished }
        // Only FAILED and CANCELLED produce a message; success finishes silently.
        finish(date, when (info.state) { WorkInfo.State.FAILED -> "生成失败，请稍后重试"; WorkInfo.State.CANCELLED -> "生成已取消，请重试"; else -> null })
    } catch (e: CancellationException) { throw e } catch (_: Exception) { finish(date, "生成失败，请稍后重试") }
    /**
     * The failure callback runs before removal, and changed gets false only once the last date is
     * gone.
     */
    private fun finish(date: LocalDate, message: String?) = synchronized(lock) { if (message != null) failed(date, message); active.remove(date); changed(active.isNotEmpty()) }
    companion object {
        const val TAG = "manual-review"; const val DATE = "date"; private const val DATE_TAG = "manual-review-date:"
        fun name(date: LocalDate) = "manual-review:$date"
        /**
         * The date tag lets init recover the date; without expedited quota the job runs as
         * ordinary work.
         */
        fun request(date: LocalDate) = OneTimeWorkRequestBuilder<ManualReviewWork>().setInputData(workDataOf(DATE to date.toString())).addTag(TAG).addTag("$DATE_TAG$date").setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
    }
}
