/*
 * Animates the timeline list to the index that timelineIndex computes from the rhythm, import,
 * pending-count and settings state.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun timelineScrollJob(
    listState: LazyListState,
    rhythmShown: Boolean,
    importing: Boolean,
    pendingCount: Int,
    settingsOpen: MutableState<Boolean>,
    hasKey: State<Boolean>,
) {
    // Suspends until the scroll animation finishes or the coroutine is cancelled.
    listState.animateScrollToItem(
        index = timelineIndex(rhythmShown, importing, pendingCount, settingsOpen, hasKey),
    )
}
