/*
 * Carries a remote call's outcome: either a value, or a failure kind and message.
 */
package app.garvimex.yuban.calendar

/** Outcome of a remote call. */
sealed interface CalendarRemoteResult<out T> {
    data class Ok<T>(val value: T) : CalendarRemoteResult<T>
    data class Failed(val kind: CalendarFailure, val message: String) : CalendarRemoteResult<Nothing>
}
