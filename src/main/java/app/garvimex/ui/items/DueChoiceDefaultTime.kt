/*
 * Passes a starting time to the caller's setter only when none is set; an existing time is never
 * passed on.
 */
package app.garvimex.ui.items

import java.time.LocalTime

/** 尚未选择时间时默认填入 09:00；已有时间则不变。 */
internal suspend fun dueChoiceDefaultTime(time: LocalTime?, onTime: (LocalTime) -> Unit) {
    if (time == null) onTime(LocalTime.of(9, 0))
}
