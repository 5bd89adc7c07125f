/*
 * Handles the digest alarm broadcast by reading the target and expiry and rescheduling the next
 * alarm. On the app scope it skips a round already missed or enqueues a timed digest and awaits
 * it. goAsync keeps the broadcast alive until finish runs in the finally block.
 */
package app.garvimex.digest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.concurrent.futures.await
import app.garvimex.GarvimexApp
import app.garvimex.transcribe.PipelineTimes
import kotlinx.coroutines.launch

class DigestAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as GarvimexApp
        val target = intent.getLongExtra(DigestAlarm.TARGET, 0L)
        // Expiry is capped at target plus the 30-minute grace. For example, a next point two hours
        // away still expires 30 minutes after the target.
        val expires = intent.getLongExtra(DigestAlarm.EXPIRES, 0L)
            .coerceAtMost(target + DigestAlarm.NETWORK_GRACE_MS)
        val pending = goAsync()
        // 先安排下一次，不等本轮处理完成。
        app.rescheduleDigest()
        app.scope.launch {
            try {
                // A skipped round is only logged, and a null enqueue result also ends quietly.
                if (DigestTime.missed(System.currentTimeMillis(), target, expires)) {
                    PipelineTimes.record(context, "${System.currentTimeMillis()} 到点整理 已错过，跳过")
                    return@launch
                }
                val operation = app.enqueueTimedDigest(target, expires) ?: return@launch
                operation.result.await()
            } finally {
                pending.finish()
            }
        }
    }
}
