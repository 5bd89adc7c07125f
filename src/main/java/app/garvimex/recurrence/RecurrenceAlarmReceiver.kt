/*
 * Handles alarm broadcasts for recurring reminders. A reschedule action only re-arms the alarms.
 * Any other action must carry a rule id and an epoch day. That work runs on the app's coroutine
 * scope under goAsync. It re-reads the rule and that day's exception from Room, and notifies only
 * if the rule is enabled, has no exception and matches the date. It then always reschedules and
 * finishes the broadcast.
 */
package app.garvimex.recurrence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.garvimex.GarvimexApp
import app.garvimex.push.LocalNotifier
import app.garvimex.push.PushTopic
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * 往复提醒触发器。闹钟到点后独立校验本地真值，再重排下一次。
 */
class RecurrenceAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as GarvimexApp
        if (intent.action == ACTION_RESCHEDULE) {
            app.rescheduleRecurrence()
            return
        }
        val ruleId = intent.getLongExtra(EXTRA_RULE_ID, 0L)
        val epochDay = intent.getLongExtra(EXTRA_EPOCH_DAY, Long.MIN_VALUE)
        // Missing extras fall back to 0 and Long.MIN_VALUE, so an intent without a positive rule
        // id or without a day is dropped without rescheduling.
        if (ruleId <= 0L || epochDay == Long.MIN_VALUE) return
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish() in the
        // finally block.
        val pending = goAsync()
        app.scope.launch {
            try {
                val dao = app.database.recurrence()
                // 再次从 Room 取真值，处理完成 / 跳过 / 漏补已经赢得竞态的情况。
                val recomputedRule = dao.rule(ruleId)
                val date = LocalDate.ofEpochDay(epochDay)
                val recomputedException = dao.exception(ruleId, epochDay)
                // An exception row for this rule and day suppresses the notification.
                if (recomputedRule != null && recomputedRule.enabled && recomputedException == null) {
                    val rule = recomputedRule.toModel()
                    if (RecurrenceExpansion.matches(rule, date)) {
                        val time = rule.time.format(DateTimeFormatter.ofPattern("HH:mm"))
                        // runCatching swallows notification errors so the finally block still
                        // reschedules.
                        runCatching {
                            LocalNotifier(context, "todo-reminder-2").send(
                                "往复提醒", "${rule.title} · $time",
                                "garvimex://today?open=todos&recurring=$ruleId:$epochDay",
                                PushTopic.TodoReminder,
                            )
                        }
                    }
                }
            } finally {
                // 即使 Room 查询失败，也必须为同一次 Intent finish；重排保证下次补齐。
                app.rescheduleRecurrence()
                pending.finish()
            }
        }
    }

    companion object {
        const val EXTRA_RULE_ID = "ruleId"
        const val EXTRA_EPOCH_DAY = "epochDay"
        const val EXTRA_DAILY = "daily"
        const val ACTION_FIRE = "app.garvimex.recurrence.FIRE"
        const val ACTION_RESCHEDULE = "app.garvimex.recurrence.RESCHEDULE"
    }
}
