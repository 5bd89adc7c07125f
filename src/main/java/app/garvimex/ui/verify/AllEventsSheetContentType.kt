package app.garvimex.ui.verify

import app.garvimex.capture.WatchdogEvent

/**
 * Content type provider for the all-events list; no item reports a content
 * type.
 */
class AllEventsSheetContentType(
    private val items: List<WatchdogEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws, though the element is unused.
        items[index]
        return null
    }
}
