/*
 * Clears a deep-link task id when its task no longer exists, showing a short toast.
 */
package app.garvimex.yuban

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
internal fun yuBanDeepTaskCheck(
    deepTask: TaskItem?,
    workspace: WorkspaceData?,
    rosterTasks: List<TaskItem>,
    context: Context,
    deepTaskId: MutableState<String?>,
) {
    val id = deepTaskId.value
    LaunchedEffect(id, deepTask, workspace, rosterTasks) {
        // Act only once data has loaded (a workspace, or a non-empty roster) and still no task
        // matched, so the id is not dropped while loading.
        if (deepTaskId.value != null && deepTask == null && (workspace != null || rosterTasks.isNotEmpty())) {
            Toast.makeText(context, "任务已删除", Toast.LENGTH_SHORT).show()
            deepTaskId.value = null
        }
    }
}
