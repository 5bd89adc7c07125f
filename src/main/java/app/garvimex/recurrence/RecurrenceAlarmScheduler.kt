package app.garvimex.recurrence

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.garvimex.data.RecurrenceDao
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The recurrence alarm fan-out. For a rolling horizon it expands the rules,
 * pre-creates deterministic occurrence alarms, and persists their set so it is
 * reconcilable later. It defaults to exact alarms and falls back to inexact
 * ones when exact alarms are not permitted.
 *
 * A daily top-up broadcast is scheduled here itself.
 *
 * Class-internal gate so concurrent rebuild triggers cannot double-stack.
 */
class RecurrenceAlarmScheduler(
    context: Context,
    private val dao: RecurrenceDao,
    private val scope: CoroutineScope,
) : RecurrenceScheduler {

    /**
     * Application context so the scheduler can outlive the caller's Activity or Service without
     * holding it.
     */
    private val context = context.applicationContext
    private val alarms: AlarmManager
        get() = context.getSystemService(AlarmManager::class.java)

    private val prefs = this.context.getSharedPreferences("recurrence-alarms", Context.MODE_PRIVATE)
    private val gate = Mutex()

    override fun scheduleAll() {
        // Returns at once; the Mutex serializes rebuilds so two triggers cannot cancel and
        // re-create alarms at the same time.
        scope.launch(Dispatchers.IO) { gate.withLock { scheduleLocked() } }
    }

    override fun cancelOccurrence(ruleId: Long, date: LocalDate) {
        val key = key(ruleId, date)
        cancel(key)
        // Drop the key from the persisted set so the dismissed episode is not re-created.
        val set = prefs.getStringSet(KEYS, emptySet()).orEmpty().toMutableSet().apply { remove(key) }
        // commit() so the dismissed episode is durable before moving on.
        check(prefs.edit().putStringSet(KEYS, set).commit())
    }

    private suspend fun scheduleLocked() {
        val today = LocalDate.now()
        val rules = dao.allRules().map { it.toModel() }
        // Exception rows are keyed by (ruleId, epochDay), and a state name matching no
        // OccurrenceState entry is left out below.
        val exceptions = dao.allExceptions().associateBy { it.ruleId to it.epochDay }
        val now = System.currentTimeMillis()
        // Expands a 7-day horizon, then keeps only occurrences with no exception state whose time
        // is still in the future.
        val occurrences = RecurrenceExpansion.expand(
            rules = rules,
            exceptions = exceptions.mapNotNull { (key, row) ->
                OccurrenceState.entries.firstOrNull { it.name == row.state }?.let { key to it }
            }.toMap(),
            from = today,
            days = 7,
        ).filter { it.state == null && it.atMillis > now }

        // Reconcile persisted set: cancel previously-scheduled, then re-create
        // from the live expansion so the set is deterministic and complete.
        prefs.getStringSet(KEYS, emptySet()).orEmpty().toSet().forEach { cancel(it) }
        // Each occurrence gets its own request code, so these alarms do not replace one another.
        for (occurrence in occurrences) {
            val key = key(occurrence.ruleId, occurrence.date)
            val pending = pending(occurrence.ruleId, occurrence.date.toEpochDay(), key)
            try {
                if (canExact()) alarms.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, occurrence.atMillis, pending,
                ) else alarms.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, occurrence.atMillis, pending,
                )
            } catch (_: SecurityException) {
                // Exact-alarm permission was revoked between the canExact() check and the set call
                // — fall back to the inexact path so the occurrence still fires.
                alarms.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, occurrence.atMillis, pending,
                )
            }
        }
        // commit() (synchronous) so the persisted set is durable before the
        // rebuild proceeds; apply() could lose a record under process death.
        check(prefs.edit().putStringSet(KEYS, occurrences.map { key(it.ruleId, it.date) }.toSet()).commit())
        scheduleDailyReschedule()
    }

    /** Daily 00:05 self-reschedule keeps the rolling horizon topped up. */
    private fun scheduleDailyReschedule() {
        // Tomorrow at 00:05 local time, converted through the system zone so DST shifts are
        // respected.
        val target = LocalDate.now().plusDays(1).atTime(0, 5)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val intent = Intent(context, RecurrenceAlarmReceiver::class.java)
            .setAction("app.garvimex.recurrence.RESCHEDULE")
            .putExtra("daily", true)
        // A fixed request code plus FLAG_UPDATE_CURRENT means each rebuild replaces the pending
        // daily alarm instead of adding another.
        val pending = PendingIntent.getBroadcast(
            context, DAILY_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        try {
            if (canExact()) {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pending)
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pending)
            }
        } catch (_: SecurityException) {
            // Permission revoked mid-flight — an inexact variant still fires near 00:05.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target, pending)
        }
    }

    /**
     * Before API 31, exact alarms need no special permission.
     */
    private fun canExact(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()

    private fun pending(ruleId: Long, epochDay: Long, key: String): PendingIntent {
        val intent = Intent(context, RecurrenceAlarmReceiver::class.java)
            .setAction("app.garvimex.recurrence.FIRE")
            .putExtra("ruleId", ruleId)
            .putExtra("epochDay", epochDay)
        return PendingIntent.getBroadcast(
            context, requestCode(key), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Extras are not part of Intent equality, so a bare FIRE intent with the same request code
     * matches the one built by pending().
     */
    private fun cancel(key: String) {
        val intent = Intent(context, RecurrenceAlarmReceiver::class.java)
            .setAction("app.garvimex.recurrence.FIRE")
        // Cancel by re-deriving the same broadcast (same request code, identical filter).
        alarms.cancel(
            PendingIntent.getBroadcast(
                context, requestCode(key), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        )
    }

    companion object {
        private const val KEYS = "scheduled"
        /**
         * Occurrence codes start at 700_100 and reach at most 700_100 + 0x3fff_ffff =
         * 1_074_441_923, so they stay clear of this code and within Int range.
         */
        private const val DAILY_REQUEST = 700_001

        /** Stable request code per occurrence so it can be canceled/re-created. */
        fun requestCode(key: String): Int = (key.hashCode() and 0x3fff_ffff) + 700_100
    }
}

/**
 * Rule 42 on epoch day 20000 gives "42:20000".
 */
private fun key(ruleId: Long, date: LocalDate): String = "$ruleId:${date.toEpochDay()}"
