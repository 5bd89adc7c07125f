/*
 * Contract for rebuilding all reminder alarms and for dropping a single day's occurrence.
 */
package app.garvimex.recurrence

import java.time.LocalDate

/** 周期规则调度接口。 */
interface RecurrenceScheduler {
    fun scheduleAll()
    fun cancelOccurrence(ruleId: Long, date: LocalDate)
}
