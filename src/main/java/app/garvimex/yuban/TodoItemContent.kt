/*
 * Renders one row of a lazy task list, chosen by index, as a swipe-to-delete row wrapping a task
 * card. Swiping is disabled while selection mode is on, and both tap and long-press then toggle
 * the item's selection. Outside selection mode a tap opens the task and a long-press sets the menu
 * target. The row keeps no state of its own; it only writes to the Compose state objects passed
 * in.
 */
package app.garvimex.yuban

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

class TodoItemContent(
    private val items: List<TaskItem>,
    private val store: YuBanStore,
    private val coroutineScope: CoroutineScope,
    private val selecting: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val selected: SnapshotStateList<String>,
    private val state: WorkspaceState,
    private val openedId: MutableState<String?>,
    private val focusOpened: MutableState<Boolean>,
    private val menuTarget: MutableState<TaskMenuTarget?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val item = items[index]
        TaskSwipeRow(
            taskId = item.id,
            enabled = !selecting.value,
            onDelete = {
                deleteTodoWithUndo(store, coroutineScope, snackbar, item)
            },
        ) {
            TaskCard(
                task = item,
                selecting = selecting.value,
                selected = selected.contains(item.id),
                onClick = {
                    if (selecting.value) {
                        toggleTodoSelection(selected, item.id)
                    } else {
                        openedId.value = item.id
                        // A task opened by a tap starts with the focus flag cleared.
                        focusOpened.value = false
                    }
                },
                onLongClick = { rect ->
                    if (selecting.value) {
                        toggleTodoSelection(selected, item.id)
                    } else {
                        // The cast requires the workspace to be Ready here; any other state throws
                        // ClassCastException.
                        menuTarget.value =
                            TaskMenuTarget(item, rect, (state as WorkspaceState.Ready).data.pendingActionFor(item))
                    }
                },
            )
        }
    }
}
