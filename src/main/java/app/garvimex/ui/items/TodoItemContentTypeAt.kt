/*
 * Turns a per-item content-type function into an index lookup on the captured list. An index
 * outside the list throws.
 */
package app.garvimex.ui.items

import app.garvimex.digest.MemoryItem

internal class TodoItemContentTypeAt(
    private val contentType: (MemoryItem) -> Any?,
    private val items: List<MemoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
