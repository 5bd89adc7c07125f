/*
 * Posts a local notification for a stored thing record. It shows the record's name and action, and
 * a tap opens the app's launch activity with a things deep link. Each call ensures the channel
 * exists, builds the text from the action, then posts under an id derived from the record id.
 */
package app.garvimex.things

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import app.garvimex.R

/** 明确说要记下的物品：发一条本机通知，点开到物品 Tab 确认。 */
class ThingNotifications(private val context: Context) {
    fun show(row: ThingRecordRow) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Runs on every show. Android leaves an existing channel's user settings in place when it
        // is created again with the same id.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "找东西", NotificationManager.IMPORTANCE_DEFAULT))
        // valueOf throws on an action name that is not in ThingAction.
        val action = ThingAction.valueOf(row.action)
        // Placed and Lent join the title directly to the place or the person. Other actions join
        // the title and a non-null place with "，".
        val detail = when (action) {
            ThingAction.Placed -> "${action.title}${row.place}"
            ThingAction.Lent -> "${action.title}${row.who}"
            else -> listOfNotNull(action.title, row.place).joinToString("，")
        }
        // Same shape as the other local notices: the deep link as data, its "open" as an extra.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            PendingIntent.getActivity(
                context,
                row.id.toInt(),
                launch.setData(Uri.parse("garvimex://things?open=things&record=${row.id}"))
                    .putExtra("open", "things")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // The content intent is null when the package has no launch activity; the notice is then
        // posted without a tap action.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("记下了：${row.name}")
            .setContentText("$detail，点开确认")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The id is the base plus the low 16 bits of the record id. Record 70000 gives base +
        // 4464. A repeat notice for the same record replaces the earlier one.
        manager.notify(NOTIFY_BASE + (row.id and 0xFFFF).toInt(), notification)
    }

    private companion object {
        const val CHANNEL = "things"
        const val NOTIFY_BASE = 0x6100_0000
    }
}
