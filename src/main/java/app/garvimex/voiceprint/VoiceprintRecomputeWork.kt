/*
 * Runs the repository's recent-days voiceprint recompute as WorkManager work. enqueue checks days
 * and schedules a unique request under NAME. doWork reads days back, treats a true result or any
 * exception as failure, and retries up to a limit.
 */
package app.garvimex.voiceprint

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.garvimex.GarvimexApp

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class VoiceprintRecomputeWork(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val days = inputData.getInt(DAYS, 7)
        // Out-of-range input fails at once without retry, since retrying would not change it.
        if (days !in 1..30) return Result.failure()
        val failed =
            try {
                (applicationContext as GarvimexApp).voiceprintRepository.recomputeRecent(days)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                true
            }
        return if (failed) {
            // runAttemptCount starts at 0, so runs with counts 0, 1 and 2 retry with exponential
            // backoff from 30 seconds, and the fourth run fails.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        } else {
            Result.success()
        }
    }

    companion object {
        private const val DAYS = "days"

        const val NAME = "voiceprint-recompute-v2"

        fun enqueue(
            context: Context,
            days: Int = 7,
        ): UUID {
            require(days in 1..30)
            val input =
                Data
                    .Builder()
                    .put(DAYS, days)
                    .build()
            val request =
                OneTimeWorkRequestBuilder<VoiceprintRecomputeWork>()
                    .setInputData(input)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build()
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            return request.id
        }
    }
}
