package app.garvimex.ui.transcript

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import app.garvimex.ui.today.TimelineSelection

/** Long press extends an active selection up to this segment, otherwise starts a new one. */
internal fun segmentLongPressAction(
    haptic: HapticFeedback,
    selection: TimelineSelection,
    id: Long,
    order: List<Long>,
): () -> Unit = {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    if (selection.active) {
        // The extension uses order, the id list this action was built with.
        selection.rangeTo(id, order)
    } else {
        // With no active selection, order is unused and this segment alone starts one.
        selection.start(id)
    }
}
