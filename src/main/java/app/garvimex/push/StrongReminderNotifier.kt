package app.garvimex.push

import android.content.Context
import android.net.Uri
import app.garvimex.capture.CaptureNotifications

/**
 * A deadline reminder: not a plain notification but an alarm-clock
 * activity that takes the screen and rings until the user decides what
 * to do with it. Anything else goes through the ordinary notifier.
 */
class StrongReminderNotifier(private val context: Context) : Notifier {

    /**
     * Created up front so the channel exists before any reminder posts to it; creating a channel
     * that already exists does not reset it.
     */
    init {
        StrongReminders.channel(context)
    }

    override suspend fun send(title: String, body: String, deepLink: String?, topic: PushTopic?) {
        // Only a "reminder" query value shaped like "item:42:…" takes the strong path, giving item
        // 42. Anything else, or no deep link, yields null.
        val itemId = deepLink?.let { Uri.parse(it).getQueryParameter("reminder") }
            ?.let(StrongReminders::itemId)
        // Not a todo reminder (digest, nudges, …) — the ordinary way.
        if (itemId == null) {
            LocalNotifier(context, "todo-reminder-2").send(title, body, deepLink, topic)
            return
        }
        // Without the notification permission the reminder cannot be shown.
        if (!CaptureNotifications.permitted(context)) {
            // Throws IllegalStateException, so the caller sees the failure instead of it being
            // dropped.
            error("请开启待办提醒通知权限")
        }
        // Saved before ringing because re-rings and snoozes read the text back. Without it the
        // next RING finds no body and ends.
        StrongReminders.save(context, itemId, body)
        StrongReminders.ring(context, itemId, body, 0)
    }
}
