package app.garvimex.skills

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.review.withReviewForeground

/** Runs due skills and re-arms the skill schedule. */
class SkillWork(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // The cast requires AppGraph.skills to be a LocalSkillRepository; any other implementation
        // makes this work throw before any skill runs.
        val service = AppGraph.skills as LocalSkillRepository
        // Only an enabled weekly skill runs under the review foreground notification.
        if (service.skills.value.any { it.id == "weekly" && it.enabled }) {
            withReviewForeground { service.runDue() }
        } else {
            service.runDue()
        }
        // Re-arm the schedule.
        service.reschedule(true)
        return Result.success()
    }
}
