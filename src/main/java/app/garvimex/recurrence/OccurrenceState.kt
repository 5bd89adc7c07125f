/*
 * The two outcomes a single occurrence of a recurring item can be marked with.
 */
package app.garvimex.recurrence

/** 某次往复实例的完成状态。 */
enum class OccurrenceState {
    Done,
    Skipped,
}
