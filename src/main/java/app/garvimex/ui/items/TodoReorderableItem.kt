package app.garvimex.ui.items

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.ui.theme.RsColors

import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

/**
 * Item content of the to-do list: wraps each item in a reorderable slot keyed by its id
 * and draws it with [TodoItemContent].
 */
internal class TodoReorderableItem(
    private val items: List<MemoryItem>,
    private val reorder: ReorderableLazyListState,
    private val colors: RsColors,
    private val haptic: HapticFeedback,
    private val memory: MemoryRepository,
    private val orderDelegate: MutableState<List<MemoryItem>>,
    private val swipe: RowSwipe,
    private val toggle: (MemoryItem) -> Unit,
    private val bell: (MemoryItem, Boolean) -> Unit,
    private val openedDelegate: MutableState<MemoryItem?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item comes from items by index. The row's shape and separator, however, come from
        // its position in orderDelegate.
        val item = items[index]
        // The key must equal the key the lazy list uses for this slot. ReorderTodoItems also
        // matches slot keys against item ids.
        scope.ReorderableItem(reorder, key = item.id) { dragging ->
            TodoItemContent(
                item = item,
                colors = colors,
                haptic = haptic,
                memory = memory,
                orderDelegate = orderDelegate,
                swipe = swipe,
                toggle = toggle,
                bell = bell,
                openedDelegate = openedDelegate
            ).invoke(this, dragging)
        }
    }
}
