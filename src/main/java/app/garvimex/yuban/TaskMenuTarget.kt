/*
 * Pairs a task with the screen rectangle a menu anchors to, plus an optional action.
 */
package app.garvimex.yuban

import androidx.compose.ui.geometry.Rect

data class TaskMenuTarget(
    val task: TaskItem,
    val anchor: Rect,
    val action: ActionItem?,
)
