/*
 * Passes each broadcast to StrongReminders.handle on one shared background scope, keeping the
 * broadcast alive until handle reports it has finished.
 */
package app.garvimex.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Receives the strong-reminder broadcasts (ring/snooze/done/stop). */
class StrongReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the database lookup outlive onReceive; handle calls finish on every path,
        // including an invalid item id.
        val pending = goAsync()
        StrongReminders.handle(context, intent, scope) { pending.finish() }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
