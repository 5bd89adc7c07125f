/*
 * Moves one item within the shared to-do order when a drag passes from one list slot to another.
 * Slots are matched to items by comparing each slot's key with the item ids.
 */
package app.garvimex.ui.items

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.runtime.MutableState

import app.garvimex.digest.MemoryItem

import kotlinx.coroutines.CoroutineScope

internal class ReorderTodoItems(
    private val orderDelegate: MutableState<List<MemoryItem>>
) : suspend (CoroutineScope, LazyListItemInfo, LazyListItemInfo) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, from: LazyListItemInfo, to: LazyListItemInfo) {
        val order = orderDelegate.value
        val fromIndex = order.indexOfFirst { it.id == from.key }
        val toIndex = order.indexOfFirst { it.id == to.key }
        // If either key has no matching id, the order is left unchanged.
        if (fromIndex < 0 || toIndex < 0) return
        val mutable = order.toMutableList()
        // The item is removed first and then inserted at toIndex. For example, moving A from 0 to
        // 2 in A,B,C gives B,C,A.
        mutable.add(toIndex, mutable.removeAt(fromIndex))
        // A new list is assigned, so the MutableState sees a changed value.
        orderDelegate.value = mutable
    }
}
