/*
 * Runs the suspending block once in the caller's coroutine, then returns.
 */
package app.garvimex.things

private suspend fun changeBlock(block: suspend () -> Unit) {
    block()
}
