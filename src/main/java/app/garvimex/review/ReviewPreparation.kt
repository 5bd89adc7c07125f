/*
 * Runs the pre-review preparation step under a time limit and reports whether it fully completed.
 * run supplies the real checks and a recorder that logs a timestamped line through PipelineTimes.
 * prepare turns a timeout or ordinary exception into a fallback label, records whichever label
 * results, and returns true only for the completion label.
 */
package app.garvimex.review

import app.garvimex.AppGraph
import app.garvimex.GarvimexApp
import app.garvimex.digest.DigestAlarm
import app.garvimex.transcribe.PipelineTimes
import app.garvimex.transcribe.TranscribeWork
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withTimeoutOrNull

object ReviewPreparation {
    suspend fun run(app: GarvimexApp): Boolean = prepare(
        record = { text ->
            PipelineTimes.record(
                app,
                "${System.currentTimeMillis()} 回顾前整理 $text",
            )
        },
        action = {
            // Without a PreparationAllowed element the foreground is treated as granted.
            val foregroundPermitted = coroutineContext[PreparationAllowed]?.value ?: true
            when {
                !foregroundPermitted -> "前台申请失败，使用已有内容"
                !DigestAlarm.online(app) -> "没有网络，使用已有内容"
                !AppGraph.digestSettings.hasKey.value -> "没有密钥，使用已有内容"
                // Reached only when the foreground was permitted, the device is online and a key
                // exists. The result is complete only if beforeReview returns false and the
                // runner's last pair has a null second value.
                !TranscribeWork.beforeReview(app) &&
                        app.digestRunner.last.value.second == null -> "完成"

                else -> "未全部完成，使用已有内容"
            }
        },
    )

    internal suspend fun prepare(
        timeoutMillis: Long = 600_000L,
        record: (String) -> Unit,
        action: suspend () -> String,
    ): Boolean {
        val result = try {
            // A null result means the action ran past the timeout.
            withTimeoutOrNull(timeoutMillis) { action() }
                ?: "超时，使用已有内容"
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation still stops the caller instead of being recorded
            // as a failure.
            throw error
        } catch (error: Exception) {
            "失败，使用已有内容"
        }
        record(result)
        return result == "完成"
    }
}
