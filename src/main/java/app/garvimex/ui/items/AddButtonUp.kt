package app.garvimex.ui.items

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Waits for pointer up, or cancel → CANCELLED.
internal suspend fun AwaitPointerEventScope.awaitUpOrCancel(): Any =
    waitForUpOrCancellation() ?: CANCELLED
