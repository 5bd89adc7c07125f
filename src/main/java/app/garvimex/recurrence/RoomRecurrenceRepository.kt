package app.garvimex.recurrence

import app.garvimex.data.RecurrenceRuleRow
import java.time.LocalDate

// --- RecurrenceRule ↔ Entity 转换 ---

fun RecurrenceRuleRow.toModel(): RecurrenceRule = RecurrenceRule(
    id = id,
    title = title,
    note = note,
    type = RecurrenceType.entries.firstOrNull { it.name == type } ?: RecurrenceType.Daily,
    weekdays = weekdays.split(',').mapNotNull { it.toIntOrNull() }.filter { it in 1..7 }.toSet(),
    monthDay = monthDay,
    timeMinutes = timeMinutes,
    startDate = LocalDate.ofEpochDay(startEpochDay),
    end = RecurrenceEnd.entries.firstOrNull { it.name == endType } ?: RecurrenceEnd.Never,
    endDate = endEpochDay?.let { LocalDate.ofEpochDay(it) },
    maxCount = maxCount,
    enabled = enabled,
    createdAt = createdAt,
)

/**
 * Weekdays are saved as a sorted comma list, so {5,1,3} becomes "1,3,5". toModel drops non-numeric
 * or out-of-range entries. A note that is blank after trimming is stored as null.
 */
fun RecurrenceRule.toRow(): RecurrenceRuleRow = RecurrenceRuleRow(
    id = id,
    title = title.trim(),
    note = note?.trim()?.takeIf { it.isNotEmpty() },
    type = type.name,
    weekdays = weekdays.sorted().joinToString(","),
    monthDay = monthDay,
    timeMinutes = timeMinutes,
    startEpochDay = startDate.toEpochDay(),
    endType = end.name,
    endEpochDay = endDate?.toEpochDay(),
    maxCount = maxCount,
    enabled = enabled,
    createdAt = createdAt,
)
