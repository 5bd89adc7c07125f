package app.garvimex.ui.items

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Discriminates tap vs hold vs hold-and-slide-up-to-cancel on the add button.
internal suspend fun AwaitPointerEventScope.handlePress(
    onTap: () -> Unit, onHoldStart: () -> Boolean, cancelPx: Float,
    onDrag: (cancelMode: Boolean) -> Unit, onHoldEnd: (cancelled: Boolean) -> Unit,
) {
    val down = awaitFirstDown()
    val up = withTimeoutOrNull(500L) { awaitUpOrCancel() }
    if (up == CANCELLED) return // pointer cancelled before the hold threshold → no action
    if (up != null) { onTap(); return } // released before the threshold → tap
    if (!onHoldStart()) return // hold start refused → nothing to do
    var cancel = false
    while (true) {
        val evt = awaitPointerEvent()
        val ch = evt.changes.firstOrNull { it.id == down.id } ?: break
        ch.consume()
        // Screen y grows downward, so dy is positive when the finger moved up; e.g. down at 800,
        // now 650 gives dy 150, which counts as cancel when cancelPx is 120.
        val dy = down.position.y - ch.position.y
        val inCancel = dy > cancelPx
        // onDrag fires only when the cancel state flips.
        if (inCancel != cancel) { cancel = inCancel; onDrag(cancel) }
        if (!ch.pressed) break
    }
    onHoldEnd(cancel)
}
