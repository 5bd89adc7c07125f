package app.garvimex.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * The quiet-schedule alarm (request code 56): a quiet window began or ended. The schedule is
 * refreshed, which arms the next alarm, and enabled capture is told to recheck its pause.
 */
class CaptureResumeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as CaptureApp
        app.quietSchedule.refresh()
        if (!app.store.prefs.getBoolean("enabled", false)) return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CaptureService::class.java)
                    .setAction(CaptureService.RECHECK)
                    .putExtra("route", "quiet-alarm"),
            )
        } catch (_: RuntimeException) {
            CaptureNotifications.interrupted(context)
        }
    }
}
