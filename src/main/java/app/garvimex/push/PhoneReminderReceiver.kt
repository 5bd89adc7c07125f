package app.garvimex.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.garvimex.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The exact alarm of [PhoneReminderAlarm]: sends the reminders that are due now and arms the next
 * one. A failed send is left to [PhoneReminderWork], which runs at the same time and retries.
 */
class PhoneReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        scope.launch {
            try {
                (AppGraph.push as? AndroidPushChannels)?.phoneReminders?.refresh(send = true)
            } catch (_: Exception) {
                // The work request keeps the retry; the broadcast only has to end.
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
