/*
 * Runs one packing job as a foreground WorkManager task: it reads the job id, shows a foreground
 * notification, runs the packer with a callback that refreshes that notification, then posts a
 * finished notification. Cancellation is rethrown; other exceptions retry until the attempt limit,
 * then mark the job failed.
 */
package app.garvimex.recordings

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.util.concurrent.CancellationException

/** 真正执行打包的地方：占上前台、跑 [AndroidRecordingPacker.run]、出一条完成通知。
 *  失败先交给 WorkManager 重试，用尽了才记失败；取消直接重新抛出。 */
class RecordingPackWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing id fails outright, without any retry.
        val id = inputData.getString("id") ?: return Result.failure()
        val packer = AppGraph.recordingPacker as AndroidRecordingPacker
        return try {
            setForeground(
                PackNotifications.foreground(
                    applicationContext,
                    id,
                    packer.current.value?.second,
                )
            )

            // The lambda rebuilds the foreground notification from the packer's latest state each
            // time run invokes it.
            val packed = packer.run(id) {
                setForeground(PackNotifications.foreground(applicationContext, id, packer.current.value?.second))
            }
            // 只取本任务的最终状态来出完成通知。
            val final = packer.current.value?.takeIf { it.first == id }?.second
            PackNotifications.finished(applicationContext, id, final)
            if (packed) Result.success() else Result.failure()
        } catch (e: CancellationException) {
            // 取消必须重新抛出，由 WorkManager 结束这次 run。
            throw e
        } catch (e: Exception) {
            // 还有重试次数就交给 WorkManager 重试；否则记为失败并通知用户。
            if (runAttemptCount < MAX_ATTEMPTS) {
                // runAttemptCount starts at 0, so runs with counts 0, 1 and 2 retry, and the
                // fourth run, with count 3, records the failure.
                Result.retry()
            } else {
                val message = "无法启动后台打包，请打开应用后重试"
                packer.fail(id, message)
                PackNotifications.finished(applicationContext, id, packer.current.value?.second)
                Result.failure()
            }
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
    }
}
