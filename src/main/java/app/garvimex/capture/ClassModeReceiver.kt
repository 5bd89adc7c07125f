/*
 * Broadcast receiver that flips Class mode through ClassModeToggle each time it fires; intent()
 * builds an immutable broadcast PendingIntent aimed at this receiver so other components can
 * trigger the same toggle.
 */
package app.garvimex.capture

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives broadcasts that toggle Class mode. */
class ClassModeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ClassModeToggle.toggle()
    }

    companion object {
        fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            31,
            Intent(context, ClassModeReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
