/*
 * States a redo job can be in; the notifications multiply Running.fraction by 100, treating it as
 * 0 to 1.
 */
package app.garvimex.redo

sealed interface RedoJobState {
    data class Running(val stage: String, val fraction: Float) : RedoJobState
    data class Done(val summary: String, val undoable: Boolean) : RedoJobState
    data class Failed(val message: String) : RedoJobState
    data object Undone : RedoJobState
    data object Cancelled : RedoJobState
}
