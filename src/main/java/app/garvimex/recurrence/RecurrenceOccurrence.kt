package app.garvimex.recurrence

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * 某条循环规则在 [date] 这一天的一次具体发生。[time] 是当天钟点 [RecurrenceRule.time]。
 *
 * [state] 是该发生的**例外覆盖态**：
 *   - null = 没有例外记录：正常的活条目
 *   - [OccurrenceState.Done] = 这一发已完成
 *   - [OccurrenceState.Skipped] = 这一发被跳过
 */
data class RecurrenceOccurrence(
    val ruleId: Long,
    val date: LocalDate,
    val time: LocalTime,
    val title: String,
    val note: String?,
    val rule: RecurrenceRule,
    /** 该发生的例外覆盖态；null 表示没有跳过/完成记录。 */
    val state: OccurrenceState? = null,
) {

    /** 把 (日期, 时刻) 转成触发时刻（epoch millis）；用系统默认时区。 */
    val atMillis: Long
        get() = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** 该发生已有例外记录（完成或跳过）。 */
    val isFinished: Boolean get() = state != null
}
