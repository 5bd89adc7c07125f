/*
 * A composable adapter that draws one event as a TimelineLine. The star handler is supplied at
 * call time, while opening always passes the fixed event to onOpenEvent.
 */
package app.garvimex.ui.items

import androidx.compose.runtime.Composable
import app.garvimex.digest.MemoryEvent
import app.garvimex.ui.today.TimelineLine

class DayDiaryTimelineEntry(
    private val event: MemoryEvent,
    private val onOpenEvent: (MemoryEvent) -> Unit,
) {
    @Composable
    operator fun invoke(onStar: () -> Unit) {
        TimelineLine(
            event,
            onStar,
            onOpen = { onOpenEvent(event) },
        )
    }
}
