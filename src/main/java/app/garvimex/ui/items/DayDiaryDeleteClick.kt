/*
 * Binds one memory event to a delete callback as a no-argument click handler.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryEvent

class DayDiaryDeleteClick(
    private val onDelete: (MemoryEvent) -> Unit,
    private val event: MemoryEvent,
) : () -> Unit {
    override fun invoke() = onDelete(event)
}
