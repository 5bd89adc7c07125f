/*
 * Immutable state, disabled by default, with an optional end time in milliseconds.
 */
package app.garvimex.transcribe

data class ClassModeState(val enabled: Boolean = false, val endsAtMillis: Long? = null)
