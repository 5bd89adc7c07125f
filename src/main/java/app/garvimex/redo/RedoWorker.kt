/*
 * Runs the redo drain as a foreground job: the notification first shows no job, then is
 * republished for each job the drain callback reports.
 */
package app.garvimex.redo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.util.concurrent.CancellationException

/**
 * 后台排空：以前台服务 + 进度通知驻留执行，逐项把进度更新到通知上。
 *
 * - 取消照常抛出；其余异常返回 retry。
 */
class RedoWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        RedoNotifications.foreground(applicationContext, null)

    override suspend fun doWork(): Result {
        return try {
            setForeground(getForegroundInfo())
            // A redo service of another type fails this cast; the ClassCastException lands in the
            // generic catch and yields retry.
            val service = AppGraph.redo as AndroidRedoService
            service.drain { job ->
                setForeground(RedoNotifications.foreground(applicationContext, job))
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
