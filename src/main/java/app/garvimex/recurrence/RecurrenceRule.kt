/*
 * One repeating rule: its text, which days it fires on, its minute of day, and when the series
 * starts and stops. By default it fires daily at 09:00 on all seven weekdays, starting today, with
 * no end.
 */
package app.garvimex.recurrence

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime

data class RecurrenceRule(
    val id: Long = 0L,
    val title: String,
    val note: String? = null,
    val type: RecurrenceType = RecurrenceType.Daily,
    val weekdays: Set<Int> = setOf(
        DayOfWeek.MONDAY.value,
        DayOfWeek.TUESDAY.value,
        DayOfWeek.WEDNESDAY.value,
        DayOfWeek.THURSDAY.value,
        DayOfWeek.FRIDAY.value,
        DayOfWeek.SATURDAY.value,
        DayOfWeek.SUNDAY.value,
    ),
    val monthDay: Int? = null,
    val timeMinutes: Int = 9 * 60, // 默认 09:00
    val startDate: LocalDate = LocalDate.now(),
    val end: RecurrenceEnd = RecurrenceEnd.Never,
    val endDate: LocalDate? = null,
    val maxCount: Int? = null,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Clamps each part so LocalTime.of stays in range: 570 gives 09:30, and 1500 gives hour 25,
     * which is clamped to 23:00.
     */
    val time: LocalTime
        get() = LocalTime.of((timeMinutes / 60).coerceIn(0, 23), (timeMinutes % 60).coerceIn(0, 59))
}
