/*
 * Holds events paired with id lists, plus a function turning ids into items.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity

data class RedoDigest(
    val events: List<Pair<MemoryEventEntity, List<Long>>>,
    val items: (List<Long>) -> List<MemoryItemEntity>,
)
