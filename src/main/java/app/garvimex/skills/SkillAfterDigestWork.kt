package app.garvimex.skills

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph

/**
 * WorkManager worker that runs the skill repository's after-digest pass,
 * passing through the "manual" input flag.
 */
class SkillAfterDigestWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Throws ClassCastException, failing the work, if AppGraph.skills is another
        // implementation.
        val repository = AppGraph.skills as LocalSkillRepository
        // An absent flag reads as false.
        val manual = inputData.getBoolean("manual", false)
        repository.afterDigest(manual)
        // Exceptions from afterDigest propagate.
        return Result.success()
    }
}
