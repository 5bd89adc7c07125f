/*
 * Runs the given suspend block directly, without the idle wrapping that digestIdle adds.
 */
package app.garvimex

suspend fun idleBlock(block: suspend () -> Unit) { block() }
