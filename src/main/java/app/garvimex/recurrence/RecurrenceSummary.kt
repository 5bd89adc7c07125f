/*
 * Pairs a rule with today's occurrence and its recorded state, if any, plus the next due date and
 * time. It turns these into a key, flags and epoch milliseconds.
 */
package app.garvimex.recurrence

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 周期规则摘要：规则 + 今日 occurrence（若有）。
 */
data class RecurrenceSummary(
    val rule: RecurrenceRule,
    val today: RecurrenceOccurrence? = null,
    val todayState: app.garvimex.recurrence.OccurrenceState? = null,
    val nextDate: LocalDate? = null,
    val nextTime: java.time.LocalTime? = null,
    val remaining: Int? = null,
) {
    val key: String get() = "rule:${rule.id}"
    val hasToday: Boolean get() = today != null
    val pendingToday: Boolean get() = today != null && todayState == null
    /**
     * Uses the rule's own time when nextTime is null, and yields null when there is no next date.
     */
    fun nextAtMillis(zone: ZoneId = ZoneId.systemDefault()): Long? =
        nextDate?.let { date -> date.atTime(nextTime ?: rule.time).atZone(zone).toInstant().toEpochMilli() }
    fun anchorMillis(zone: ZoneId = ZoneId.systemDefault()): Long? =
        today?.atMillis ?: nextAtMillis(zone)
}
