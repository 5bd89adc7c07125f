package app.garvimex.ui.items

/**
 * Holds one hour's entries; the hour's range isn't checked here.
 */
data class HourSlot(val hour: Int, val entries: List<RailEntry>)

/** One entry on the hour rail: the list key it jumps to and the label shown while scrubbing. */
data class RailEntry(val key: Any?, val label: String)
