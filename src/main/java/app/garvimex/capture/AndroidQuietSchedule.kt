/*
 * Stores quiet rules as JSON in SharedPreferences and exposes both the rules and the currently
 * active window as StateFlows. Setup runs in a fixed order: it seeds default rules, loads them,
 * then calls refresh. Save and delete go through persist, which writes the rules, publishes them,
 * calls refresh and then onStart. The refresh method picks the active window unless a stored skip
 * time lies ahead, and passes the earliest upcoming change to the arm callback. The companion arm
 * function schedules the RECHECK broadcast for that time.
 */
package app.garvimex.capture

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import java.time.DayOfWeek
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class AndroidQuietSchedule(
    private val prefs: SharedPreferences,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val arm: (Long?) -> Unit = {},
    private val onStart: () -> Unit = {},
) : QuietSchedule {
    // Defaults are written before the stored rules are loaded below.
    init {
        if (!prefs.contains(RULES)) check(
            prefs.edit()
                .putString(
                    RULES,
                    encode(listOf(QuietRule("sleep", "睡眠", 23 * 60, 7 * 60, enabled = false))),
                )
                .commit(),
        )
        // Seeds manualPausedUntil from pausedUntil, or 0, only when no value exists yet.
        if (!prefs.contains(MANUAL)) check(
            prefs.edit().putLong(MANUAL, prefs.getLong("pausedUntil", 0)).commit(),
        )
    }

    private val currentRules = MutableStateFlow(decode(
        prefs.getString(RULES, "[]")!!,
    ))
    private val currentActive = MutableStateFlow<QuietWindow?>(null)
    override val rules = currentRules.asStateFlow()
    override val active = currentActive.asStateFlow()

    // This block must come after the flow properties, because initializers run in textual order
    // and refresh reads both of them.
    init {
        refresh()
    }

    @Synchronized
    override fun save(rule: QuietRule) {
        require(rule.id.isNotBlank() && rule.name.isNotBlank())
        // Both minutes must be in 0..1439, and the end may come before the start, as the default
        // rule does with 1380 to 420.
        require(
            rule.startMinute in 0 until 24 * 60 &&
                rule.endMinute in 0 until 24 * 60,
        )
        val next = rules.value.toMutableList()
        val index = next.indexOfFirst { it.id == rule.id }
        // A rule with an existing id is replaced in place, keeping the list order; a new id is
        // appended.
        if (index >= 0) next[index] = rule else next += rule
        persist(next)
    }

    @Synchronized
    override fun delete(id: String) = persist(rules.value.filterNot { it.id == id })

    private fun persist(next: List<QuietRule>) {
        check(prefs.edit().putString(RULES, encode(next)).commit())
        currentRules.value = next
        refresh()
        onStart()
    }

    @Synchronized
    fun refresh(): QuietWindow? {
        val timestamp = now()
        val skip = prefs.getLong(SKIP, 0)
        // A skip time ahead of now hides the window; for example, with skip set to 07:00, a window
        // covering 06:00 gives null until 07:00. The default skip of 0 never hides anything.
        currentActive.value = QuietRules.windowAt(rules.value, timestamp, zone()).takeIf {
            timestamp >= skip
        }
        val next = QuietRules.nextChange(rules.value, timestamp, zone())
        // Picks the earlier of the next rule change and a future skip time, ignoring
        // Long.MAX_VALUE. For example, at 22:00 with a change at 23:00 and a skip at 07:00, 23:00
        // is armed, and when both are absent null is passed.
        arm(listOfNotNull(next, skip.takeIf { it > timestamp && it != Long.MAX_VALUE }).minOrNull())
        return active.value
    }

    @Synchronized
    fun resume() {
        // The skip time is set to the current window's end; with no active window, the stored skip
        // time stays unchanged.
        QuietRules.windowAt(rules.value, now(), zone())?.let {
            check(prefs.edit().putLong(SKIP, it.endsAt).commit())
        }
        refresh()
        onStart()
    }

    companion object {
        private const val RULES = "quietRules"
        private const val SKIP = "quietSkipUntil"
        private const val MANUAL = "manualPausedUntil"

        /**
         * Days are sorted by their ISO value from 1 (Monday) to 7, so equal sets encode to equal
         * strings.
         */
        private fun encode(rules: List<QuietRule>) = JSONArray().apply {
            rules.forEach {
                put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("startMinute", it.startMinute)
                        .put("endMinute", it.endMinute)
                        .put("enabled", it.enabled)
                        .put("days", JSONArray(it.days.sortedBy { day -> day.value }.map { day -> day.value })),
                )
            }
        }.toString()

        /**
         * Any missing key, bad JSON or day value outside 1..7 throws and makes the whole list
         * empty, while rules with out-of-range minutes are dropped one by one.
         */
        private fun decode(json: String): List<QuietRule> = runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val days = item.getJSONArray("days")
                QuietRule(
                    item.getString("id"),
                    item.getString("name"),
                    item.getInt("startMinute"),
                    item.getInt("endMinute"),
                    (0 until days.length()).map { DayOfWeek.of(days.getInt(it)) }.toSet(),
                    item.getBoolean("enabled"),
                )
            }.filter {
                it.startMinute in 0 until 24 * 60 && it.endMinute in 0 until 24 * 60
            }
        }.getOrDefault(emptyList())

        fun arm(context: Context, at: Long?) {
            val alarms = context.getSystemService(AlarmManager::class.java)
            // The same request code and action give the same PendingIntent on every call, so
            // cancelling it removes any earlier alarm and at most one stays pending.
            val intent = PendingIntent.getBroadcast(
                context,
                56,
                Intent(context, CaptureResumeReceiver::class.java)
                    .setAction("app.garvimex.capture.RECHECK"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarms.cancel(intent)
            if (at == null) return
            try {
                // From Android 12 without exact-alarm access, and whenever the exact call throws
                // SecurityException, an inexact alarm is set instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
                } else {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
                }
            } catch (_: SecurityException) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
            }
        }
    }
}
