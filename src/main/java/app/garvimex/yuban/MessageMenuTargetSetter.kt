/*
 * Records which notification a menu targets together with its on-screen bounds, replacing any
 * earlier target in the shared state.
 */
package app.garvimex.yuban

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class MessageMenuTargetSetter(
    private val n: NotificationItem,
    private val menuTarget: MutableState<Pair<NotificationItem, Rect>?>,
) : (Rect) -> Unit {
    override fun invoke(bounds: Rect) {
        menuTarget.value = n to bounds
    }
}
