package app.garvimex.ui.verify

import app.garvimex.capture.WatchdogEvent

/**
 * Key provider for the all-events list: maps an index to the key built from
 * that index and the event at it.
 */
class AllEventsSheetKey(
    private val key: (Int, WatchdogEvent) -> Any,
    private val items: List<WatchdogEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException outside items; Compose needs each key unique within the
        // list.
        return key(index, items[index])
    }
}
