/*
 * Holds one reminder entry as a value: a key, title, Long timestamp and source, with detail,
 * recurrence summary and task defaulting to null and actionable to true.
 */
package app.garvimex.yuban

import app.garvimex.recurrence.RecurrenceSummary

internal data class ReminderRow(
    val key: String,
    val title: String,
    val note: String?,
    val atMillis: Long,
    val source: String,
    val finishedLabel: String?,
    val detail: String? = null,
    val summary: RecurrenceSummary? = null,
    val task: TaskItem? = null,
    val actionable: Boolean = true,
)
