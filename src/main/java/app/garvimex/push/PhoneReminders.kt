/*
 * Builds phone reminders from a push snapshot and delivers the due ones. Each refresh loads the
 * snapshot and asks SubscriptionReminders for candidates, checking them against the stored "sent"
 * map. When asked to, it sends those already due, then hands the earliest still-unsent time to the
 * schedule callback, whose shape schedulePhoneReminder matches.
 */
package app.garvimex.push

import android.content.Context
import android.content.SharedPreferences
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.garvimex.digest.AppointmentReminders
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class PhoneReminders(
  private val prefs: SharedPreferences,
  private val source: suspend () -> PushSnapshot,
  private val settings: () -> AppointmentReminders,
  private val notifier: Notifier,
  private val schedule: (Long?, Boolean) -> Unit,
  private val now: () -> Long = System::currentTimeMillis,
  private val strongNotifier: Notifier = notifier,
  private val onRefresh: (PushSnapshot) -> Unit = {}
) {
  // Serializes refreshes so two calls cannot read the same "sent" map and deliver one reminder
  // twice.
  private val gate = Mutex()

  // Returns true when sending a due reminder failed; the next run is then not scheduled.
  @Suppress("TooGenericExceptionCaught")
  suspend fun refresh(send: Boolean = false): Boolean {
    gate.withLock {
      var failed = false
      // Maps reminder keys to their send time; it persists across runs and filters both the
      // candidates and the next-run choice.
      val sent = JSONObject(prefs.getString("sent", "{}")!!)
      val snapshot = source()
      onRefresh(snapshot)
      val notices = SubscriptionReminders.candidates(
        snapshot,
        PushSubscription.phoneNotice,
        sent,
        settings(),
        ZoneId.systemDefault(),
        now()
      )
      if (send) {
        try {
          for (reminder in notices.filter { it.at <= now() }) {
            (if (reminder.strong) strongNotifier else notifier).send(
              "\u5f85\u529e\u63d0\u9192",
              reminder.text.replace(Regex("(?<=\u00b7 )[IE]\\d+ "), ""),
              "garvimex://today?open=todos&reminder=${reminder.key}",
              PushTopic.TodoReminder
            )
            // Keys are committed synchronously before the next reminder goes out, so a crash
            // mid-loop does not resend earlier ones; a failed commit throws into the catch below.
            reminder.keys.forEach { sent.put(it, now()) }
            if (!prefs.edit().putString("sent", sent.toString()).commit()) {
              error("Check failed.")
            }
          }
        } catch (e: CancellationException) {
          // Rethrown so coroutine cancellation is not counted as a send failure.
          throw e
        } catch (_: Exception) {
          failed = true
        }
      }
      val next = notices.filter { r -> r.keys.any { !sent.has(it) } }.minOfOrNull { it.at }
      // A sending run that finds nothing left schedules nothing; a non-sending run always
      // schedules, passing null to cancel.
      if (!failed && (next != null || !send)) {
        schedule(next, send)
      }
      return failed
    }
  }
}

internal const val REMINDER_WORK = "phone-reminders"

internal fun schedulePhoneReminder(context: Context, at: Long?, continuation: Boolean) {
  val work = WorkManager.getInstance(context)
  PhoneReminderAlarm.set(context, at)
  if (at == null) {
    work.cancelUniqueWork(REMINDER_WORK)
    return
  }
  val request = OneTimeWorkRequestBuilder<PhoneReminderWork>()
    .setInitialDelay((at - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
    .build()
  work.enqueueUniqueWork(
    REMINDER_WORK,
    if (continuation) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
    request
  )
}
