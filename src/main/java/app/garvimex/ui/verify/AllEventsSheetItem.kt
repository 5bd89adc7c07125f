package app.garvimex.ui.verify

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.garvimex.capture.WatchdogEvent

/**
 * Item content for the all-events list: renders the event at [index] as an
 * [EventRow], flagging whether it is the last one.
 */
class AllEventsSheetItem(
    private val items: List<WatchdogEvent>,
    private val events: List<WatchdogEvent>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reads items but flags against events, so both lists must be the same size.
        val event = items[index]
        EventRow(
            event,
            index == events.lastIndex,
        )
    }
}
