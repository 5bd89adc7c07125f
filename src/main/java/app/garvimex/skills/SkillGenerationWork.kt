/*
 * Runs one skill generation as a background WorkManager job while an ongoing notification is
 * shown. doWork reads the skill id and date from the input data and asks the local repository to
 * generate. It retries when the attempt says to. Otherwise it notifies the user and returns the
 * result as output data. The weekly skill runs inside withReviewForeground; every other skill runs
 * directly.
 */
package app.garvimex.skills

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import app.garvimex.R
import app.garvimex.push.LocalNotifier
import app.garvimex.review.withReviewForeground
import java.time.LocalDate
import java.util.concurrent.CancellationException

class SkillGenerationWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    // 技能生成期间的持续通知。ID 由本次任务的 id 派生，并发的任务各占一条通知。
    override suspend fun getForegroundInfo(): ForegroundInfo {
        LocalNotifier(applicationContext, "skill-generation")
        // Masks the hash to 0..65535 and adds 200; for example, a hash of 0x12345 keeps 0x2345,
        // giving 9029 + 200 = 9229.
        val notificationId = (id.hashCode() and 0xFFFF) + 200
        val notification = NotificationCompat.Builder(applicationContext, "skill-generation")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("技能生成中")
            .setContentText("完成后会通知你")
            .setOngoing(true)
            .build()
        return ForegroundInfo(notificationId, notification)
    }

    override suspend fun doWork(): Result {
        val skillId = inputData.getString("skill") ?: return Result.failure()
        // A missing or malformed date fails the job without a retry, because runCatching also
        // absorbs the parse of a null string.
        val date = runCatching {
            LocalDate.parse(inputData.getString("date"))
        }.getOrNull() ?: return Result.failure()
        // The cast throws if the graph holds any other repository type.
        val repository = AppGraph.skills as LocalSkillRepository

        val attempt = when (skillId) {
            "weekly" -> withReviewForeground {
                // Only the first two attempts (runAttemptCount 0 and 1) wait for ready audios;
                // later retries go ahead without waiting.
                repository.runGeneration(
                    skillId,
                    date,
                    waitForReadyAudios = runAttemptCount < 2,
                )
            }
            else -> repository.runGeneration(
                skillId,
                date,
                waitForReadyAudios = runAttemptCount < 2,
            )
        }
        if (attempt.retryable) return Result.retry()
        val result = attempt.result
        // Uses a generic label when the skill is not in the current list.
        val name = repository.skills.value.firstOrNull { it.id == skillId }?.name ?: "技能"
        // A failed notification does not change the already computed result.
        try {
            SkillGenerationNotice.from(name, date, result).send(
                LocalNotifier(applicationContext, "skill-generation"),
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the worker stops; any other error from sending is
            // swallowed.
            throw cancelled
        } catch (_: Exception) {
        }
        val output = SkillGeneration.output(result)
        // Failed runs return failure with the same output data; Cards and Nothing both count as
        // success.
        return if (result is SkillRunResult.Failed) {
            Result.failure(output)
        } else {
            Result.success(output)
        }
    }
}
