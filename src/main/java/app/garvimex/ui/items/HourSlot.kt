package app.garvimex.ui.items

/**
 * Holds one hour's entries; the hour's range isn't checked here.
 */
data class HourSlot(val hour: Int, val entries: List<RailEntry>)
