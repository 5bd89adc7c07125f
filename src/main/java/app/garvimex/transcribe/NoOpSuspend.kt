/*
 * A private suspend function that does nothing and returns Unit.
 */
package app.garvimex.transcribe

private suspend fun noOpSuspend() = Unit
