/*
 * Accepts a list of ids and does nothing with them.
 */
package app.garvimex.redo

private suspend fun consumeRedoIds(ids: List<Long>) = Unit
