package app.garvimex.capture

import java.time.DayOfWeek

/**
 * A user-defined quiet window as minutes since midnight.
 */
data class QuietRule(
    val id: String,
    val name: String,
    val startMinute: Int,
    val endMinute: Int,
    val days: Set<DayOfWeek> = DayOfWeek.entries.toSet(),
    val enabled: Boolean = true,
)
