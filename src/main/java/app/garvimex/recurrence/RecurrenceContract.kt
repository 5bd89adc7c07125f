/*
 * Builds a one-line Chinese label for a rule: the time as HH:mm, a phrase chosen by recurrence
 * type, then a suffix chosen by end kind; chineseWeekday maps days 1–7 to weekday characters.
 */
package app.garvimex.recurrence

import java.time.format.DateTimeFormatter

/** A human-readable one-liner for a rule, e.g. "每天 08:00 提醒". */
fun RecurrenceRule.description(): String {
    val time = this.time.format(DateTimeFormatter.ofPattern("HH:mm"))
    val base = when (type) {
        RecurrenceType.Daily -> "每天 $time 提醒"
        RecurrenceType.Weekdays -> "工作日 $time 提醒"
        RecurrenceType.Weekly -> {
            // Days are sorted first, so {3, 1} gives "一三"; values outside 1–7 add nothing, and an
            // empty result falls back to "一".
            val days = weekdays.sorted().joinToString("") { chineseWeekday(it) }
            "每周${days.ifEmpty { "一" }} $time 提醒"
        }
        RecurrenceType.Monthly -> "每月 ${monthDay ?: 1} 号 $time 提醒"
    }
    // A null endDate or maxCount adds no suffix, the same as Never.
    return base + when (end) {
        RecurrenceEnd.Never -> ""
        RecurrenceEnd.Until -> endDate?.let { " · 到 ${it.monthValue}月${it.dayOfMonth}日" } ?: ""
        RecurrenceEnd.Count -> maxCount?.let { " · 共 $it 次" } ?: ""
    }
}

fun chineseWeekday(day: Int): String = when (day) {
    1 -> "一"; 2 -> "二"; 3 -> "三"; 4 -> "四"; 5 -> "五"; 6 -> "六"; 7 -> "日"; else -> ""
}
