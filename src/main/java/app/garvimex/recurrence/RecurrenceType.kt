/*
 * The kinds of repeat rule, each with a display label.
 */
package app.garvimex.recurrence

enum class RecurrenceType(val title: String) {
    Daily("每天"),
    Weekdays("工作日"),
    Weekly("每周指定几天"),
    Monthly("每月某日"),
}
