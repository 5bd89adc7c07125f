/*
 * Renders one task as a TaskCard whose plain click and Rect click both call onOpenTask with that
 * task.
 */
package app.garvimex.yuban

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

internal class TaskRowContent(
    private val task: TaskItem,
    private val onOpenTask: (TaskItem) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        val onClick = remember(onOpenTask, task) { { onOpenTask(task) } }
        // The Rect argument is ignored; both callbacks are re-created only when onOpenTask or task
        // changes.
        val onRectClick = remember(onOpenTask, task) { { _: Rect -> onOpenTask(task) } }
        TaskCard(
            task,
            false,
            false,
            onClick,
            onRectClick,
        )
    }
}
