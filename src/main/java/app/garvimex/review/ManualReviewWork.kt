/*
 * Generates one review for a date taken from the input data, with the generation run inside the
 * shared review foreground wrapper.
 */
package app.garvimex.review

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.garvimex.AppGraph
import java.time.LocalDate

/** 某天速览的一次性手动补；日期取自输入数据，缺失或无法解析时直接失败。 */
class ManualReviewWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        reviewForegroundInfo()

    override suspend fun doWork(): Result {
        // Only ISO-8601 dates parse; runCatching turns a parse error into null, so bad and missing
        // dates both fail without retry.
        val date = inputData.getString("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return Result.failure()
        withReviewForeground {
            val svc = AppGraph.review as RoomReviewRepository
            svc.run(date, scheduled = false)
        }
        return Result.success()
    }
}
