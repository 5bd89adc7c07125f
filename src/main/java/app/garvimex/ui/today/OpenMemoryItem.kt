/*
 * Opens the card by storing it as the opened memory item; the card must be a MemoryItem.
 */
package app.garvimex.ui.today

import androidx.compose.runtime.MutableState
import app.garvimex.digest.MemoryItem

internal class OpenMemoryItem(
    private val card: Any,
    private val openedItem: MutableState<MemoryItem?>,
) : () -> Unit {
    override fun invoke() {
        openedItem.value = (card as MemoryItem)
    }
}
