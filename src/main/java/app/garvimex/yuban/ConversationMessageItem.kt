/*
 * Draws one chat row in a lazy list: it casts the item at the index to ChatMessage, remembers an
 * open-task callback and a menu-target callback for it, and passes both to ChatBubble, whose calls
 * write into the screen's shared state holders.
 */
package app.garvimex.yuban

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

internal class ConversationMessageItem(
    private val items: List<Any?>,
    private val context: Context,
    private val workspace: WorkspaceData,
    private val openedTaskId: MutableState<String?>,
    private val openedFocus: MutableState<Boolean>,
    private val menuTarget: MutableState<Pair<ChatMessage, Rect>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item at this index that is not a ChatMessage throws ClassCastException.
        val msg = items[index] as ChatMessage
        // Rebuilt only when context, workspace or msg changes.
        val openTask = remember(context, workspace, msg) {
            OpenTaskAction(
                message = msg,
                context = context,
                workspace = workspace,
                openedTaskId = openedTaskId,
                openedFocus = openedFocus,
            )
        }
        val captureMenuTarget = remember(msg) {
            MessageMenuTargetAction(message = msg, menuTarget = menuTarget)
        }
        ChatBubble(msg = msg, onOpenTask = openTask, onBubbleRect = captureMenuTarget)
    }
}
