/*
 * A FlowCollector that keeps the items whose status is in statuses and forwards the filtered list.
 * A null set passes every item.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.FlowCollector

/**
 * 因久记：列表。[statuses] 指定要保留的状态；null = 显示全部状态。
 */
class ItemsCollector(
    private val collector: FlowCollector<List<MemoryItem>>,
    private val statuses: Set<ItemStatus>?,
) : FlowCollector<List<MemoryItem>> {
    override suspend fun emit(value: List<MemoryItem>) {
        // An empty set drops every item.
        val items = value.filter { if (statuses == null) true else it.status in statuses }
        return collector.emit(items)
    }
}
