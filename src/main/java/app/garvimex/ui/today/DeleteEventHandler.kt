/*
 * Wraps a delete callback as a function object that passes each event to it unchanged.
 */
package app.garvimex.ui.today

import app.garvimex.digest.MemoryEvent

internal class DeleteEventHandler(
    private val deleteNow: (MemoryEvent) -> Unit,
) : (MemoryEvent) -> Unit {
    override fun invoke(e: MemoryEvent) {
        deleteNow(e)
    }
}
