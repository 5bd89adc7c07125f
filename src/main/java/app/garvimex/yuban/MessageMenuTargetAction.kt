/*
 * Callback that stores its message with the rectangle it receives as the menu target, replacing
 * any earlier target.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class MessageMenuTargetAction(
    private val message: ChatMessage,
    private val menuTarget: MutableState<Pair<ChatMessage, Rect>?>,
) : (Rect) -> Unit {
    override fun invoke(rect: Rect) {
        menuTarget.value = message to rect
    }
}
