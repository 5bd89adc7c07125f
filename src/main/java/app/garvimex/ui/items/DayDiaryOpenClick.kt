/*
 * Binds one memory event to an open callback, giving a no-argument click handler.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryEvent

class DayDiaryOpenClick(
    private val onOpenEvent: (MemoryEvent) -> Unit,
    private val event: MemoryEvent,
) : () -> Unit {
    override fun invoke() {
        onOpenEvent(event)
    }
}
