/*
 * Wraps a source flow of item lists and builds a DayItems for the half-open window [start, end) on
 * each emission. Discovered and due come from three listed categories, done comes from all items,
 * and insights come from four other categories.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/** 因久记：给定一天时间窗的记忆候选 —— 该天发现（落点）+ 该天到期 + 该天完成 + 该天洞察（灵感/关键信息/决定/知识）。 */
class DayItemsFlow(
    private val source: Flow<List<MemoryItem>>,
    private val start: Long,
    private val end: Long,
) : Flow<DayItems> {
    override suspend fun collect(collector: FlowCollector<DayItems>) =
        source
            .map { items ->
                val keep = items.filter { item -> item.category in setOf("待办","约定","备忘") }
                val discovered = keep.filter { it.at >= start && it.at < end }
                // An item with a null dueAt is never due. An item stamped exactly at end belongs
                // to the next window, not this one.
                val due = keep.filter { it.dueAt != null && it.dueAt!! >= start && it.dueAt!! < end }
                    .sortedBy { it.dueAt }
                val done = items.filter { it.doneAt != null && it.doneAt!! >= start && it.doneAt!! < end }
                    .sortedBy { it.doneAt }
                val insights = items.filter { item -> item.category in setOf("灵感","关键信息","决定","知识") }
                    .filter { it.at >= start && it.at < end }
                DayItems(discovered, due, done, insights)
            }
            .collect(collector)
}
