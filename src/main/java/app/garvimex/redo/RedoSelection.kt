package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.SegmentWithLines

/**
 * A Redo selection resolved into its ranges, covering events and covering segments.
 */
data class RedoSelection(
    /** The selection as contiguous spans. */
    val ranges: List<RedoRange>,
    /** The covering events. */
    val events: List<MemoryEventEntity>,
    /** The covering segments with their transcript lines. */
    val segments: List<SegmentWithLines>,
)
