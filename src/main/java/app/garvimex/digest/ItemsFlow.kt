/*
 * A Flow adapter that filters each item list from source by status before it reaches the
 * collector, with the same rule as ItemsCollector.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * 因久记：列表。[statuses] 指定要保留的状态；null = 显示全部状态。
 */
class ItemsFlow(
    private val source: Flow<List<MemoryItem>>,
    private val statuses: Set<ItemStatus>?, // null = 全部
) : Flow<List<MemoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<MemoryItem>>) =
        source
            .map { items ->
                items.filter { if (statuses == null) true else it.status in statuses }
            }
            .collect(collector)
}
