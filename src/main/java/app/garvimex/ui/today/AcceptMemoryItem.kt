/*
 * Marks the card's memory item as Accepted in the repository; card must be a MemoryItem or the
 * cast throws.
 */
package app.garvimex.ui.today

import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository

internal class AcceptMemoryItem(
    private val memory: MemoryRepository,
    private val card: Any,
) : () -> Unit {
    override fun invoke() {
        memory.setItemStatus((card as MemoryItem).id, ItemStatus.Accepted)
    }
}
