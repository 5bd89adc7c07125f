/*
 * A FlowCollector that sorts each received item list into four buckets for the half-open window
 * [start, end) and then emits one DayItems downstream.
 */
package app.garvimex.digest

import kotlinx.coroutines.flow.FlowCollector

/** 因久记：给定一天时间窗的记忆候选 —— 该天发现（落点）+ 该天到期 + 该天完成 + 该天洞察（灵感/关键信息/决定/知识）。 */
class DayItemsCollector(
    private val collector: FlowCollector<DayItems>,
    private val start: Long,
    private val end: Long,
) : FlowCollector<List<MemoryItem>> {
    override suspend fun emit(value: List<MemoryItem>) {
        // Discovered and due draw only on the three listed categories.
        val keep = value.filter { item -> item.category in setOf("待办","约定","备忘") }
            val discovered = keep.filter { it.at >= start && it.at < end }
            val due = keep.filter { it.dueAt != null && it.dueAt!! >= start && it.dueAt!! < end }
                .sortedBy { it.dueAt }
            // Done scans every item rather than only the kept ones, so an item of any category
            // counts if doneAt is inside the window. Due and done are sorted by their own
            // timestamps, while discovered and insights keep input order.
            val done = value.filter { it.doneAt != null && it.doneAt!! >= start && it.doneAt!! < end }
                .sortedBy { it.doneAt }
            val insights = value.filter { item -> item.category in setOf("灵感","关键信息","决定","知识") }
                .filter { it.at >= start && it.at < end }
            collector.emit(DayItems(discovered, due, done, insights))
    }
}
