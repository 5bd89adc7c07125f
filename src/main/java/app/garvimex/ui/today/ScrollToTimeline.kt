/*
 * Animates the list to the timeline's position, using the index that timelineIndex computes from
 * the passed flags, pending count, settings and key state.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToTimeline(listState: LazyListState, rhythmShown: Boolean, importing: Boolean, pendingCount: Int, settingsOpen: MutableState<Boolean>, hasKey: State<Boolean>) {
    listState.animateScrollToItem(timelineIndex(rhythmShown, importing, pendingCount, settingsOpen, hasKey))
}
