/*
 * Turns a per-item key function into an index lookup on the captured list.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem

internal class TodoItemKeyAt(
    private val key: (MemoryItem) -> Any,
    private val items: List<MemoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
