/*
 * Binds one memory event to a star callback as a no-argument click handler.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryEvent

class DayDiaryStarClick(
    private val onStar: (MemoryEvent) -> Unit,
    private val event: MemoryEvent,
) : () -> Unit {
    override fun invoke() = onStar(event)
}
