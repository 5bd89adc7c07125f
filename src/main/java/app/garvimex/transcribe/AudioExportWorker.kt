/*
 * Runs one queued audio export as a foreground WorkManager job, looking it up by the "export-id"
 * input in the shared export-job store from AppGraph. Progress reported by jobs.run refreshes the
 * foreground notification, and a finished notification follows once the job ends.
 */
package app.garvimex.transcribe

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.util.concurrent.CancellationException

class AudioExportWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Throws when the input lacks the id, so the worker must be enqueued with it.
     */
    private val jobId get() = inputData.getString("export-id") ?: error("导出任务缺少编号")
    private val jobs get() = AppGraph.exportJobs as AndroidExportJobs

    override suspend fun getForegroundInfo(): ForegroundInfo =
        ExportNotifications.foreground(
            applicationContext,
            jobs.job(jobId) ?: ExportJob(jobId, "录音", 0L, ExportJobState.Running(0f)),
        )

    override suspend fun doWork(): Result {
        val job = jobs.job(jobId)
        // A missing job, or one no longer Running, counts as done, so a rerun never restarts it.
        if (job?.state !is ExportJobState.Running) {
            jobs.job(jobId)?.let { ExportNotifications.finished(applicationContext, it) }
            return Result.success()
        }
        return try {
            setForeground(getForegroundInfo())
            val ok = jobs.run(jobId) {
                setForeground(ExportNotifications.foreground(applicationContext, it))
            }
            jobs.job(jobId)?.let { ExportNotifications.finished(applicationContext, it) }
            if (ok) Result.success() else Result.failure()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Let WorkManager retry a few times before marking the export as failed.
            if (runAttemptCount < 3) Result.retry() else {
                // runAttemptCount starts at 0, so this runs on the fourth failed attempt, after
                // three retries.
                jobs.update(jobId, ExportJobState.Failed("无法启动后台导出，请打开应用后重试"))
                jobs.job(jobId)?.let { ExportNotifications.finished(applicationContext, it) }
                Result.failure()
            }
        }
    }
}
