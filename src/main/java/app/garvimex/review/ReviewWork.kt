package app.garvimex.review

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.time.ZonedDateTime

/**
 * Runs one daily generation run inside [withReviewForeground], with the run's push argument set.
 */
class ReviewWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repo = AppGraph.review as RoomReviewRepository
        // Each retry calls doWork again, so the date is recomputed and may differ if the cutoff
        // passed between attempts.
        val date = ReviewTime.targetDate(ZonedDateTime.now(), repo.state.value.dailyAtMinutes)

        val failed = withReviewForeground {
            repo.run(date, true)
        }
        // Retry up to twice
        return if (failed && runAttemptCount < 2) Result.retry() else Result.success()
    }
}
