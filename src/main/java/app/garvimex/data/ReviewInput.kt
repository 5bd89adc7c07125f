/*
 * Bundles memory events and items; starred stale events default to an empty list.
 */
package app.garvimex.data

data class ReviewInput(
    val events: List<MemoryEventEntity>,
    val items: List<MemoryItemEntity>,
    val starredStale: List<MemoryEventEntity> = emptyList(),
)
