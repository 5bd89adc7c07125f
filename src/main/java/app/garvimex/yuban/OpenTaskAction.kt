/*
 * Callback that opens one message's task through openTask, passing the shared opened-task id and
 * focus states.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.runtime.MutableState

/** 打开消息对应的任务（不聚焦）。 */
internal class OpenTaskAction(
    private val message: ChatMessage,
    private val context: Context,
    private val workspace: WorkspaceData,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openTask(context, workspace, openedTaskId, openedFocus, message, focus = false)
    }
}
