/*
 * Enqueues one unique periodic ReviewWork job under a fixed name. The job repeats daily and first
 * fires at the next occurrence of a chosen minute of the day. It runs only with a network
 * connection and retries with exponential backoff starting at ten minutes. The changed flag
 * decides whether an existing job is replaced or kept.
 */
package app.garvimex.review

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

/**
 * Schedules the daily review worker at a given minute of the day.
 */
class ReviewScheduler(private val context: Context) {
    fun schedule(minutes: Int, changed: Boolean = false) {
        val request = PeriodicWorkRequestBuilder<ReviewWork>(1, TimeUnit.DAYS)
            .setInitialDelay(delayMinutes(minutes), TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                10, TimeUnit.MINUTES,
            )
            .build()
        // With KEEP, an already enqueued job keeps its old timing, so a new minute only takes
        // effect when changed is true.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                NAME,
                if (changed) ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE
                else ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
    }

    companion object {
        const val NAME = "daily-review"

        // Returns milliseconds until the next occurrence of the given minute of the day.
        internal fun delayMinutes(
            minutes: Int,
            now: ZonedDateTime = ZonedDateTime.now(),
        ): Long {
            // Out-of-range input is clamped, for example 1500 becomes 1439 (23:59) and -5 becomes
            // 0.
            val clamped = minutes.coerceIn(0, 1439).toLong()
            val today =
                now.toLocalDate().atStartOfDay(now.zone).plusMinutes(clamped)
            // A time equal to now counts as passed, so at exactly 08:00 with minutes=480 the delay
            // is a full day, not zero.
            val next = if (today.isAfter(now)) today else today.plusDays(1)
            return Duration.between(now, next).toMillis()
        }
    }
}
