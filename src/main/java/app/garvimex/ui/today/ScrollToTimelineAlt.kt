/*
 * Same behaviour as scrollToTimeline: it animates to the index that timelineIndex computes from
 * the same flags, pending count, settings and key state.
 */
package app.garvimex.ui.today

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun scrollToTimelineAlt(listState: LazyListState, rhythmShown: Boolean, importing: Boolean, pendingCount: Int, settingsOpen: MutableState<Boolean>, hasKey: State<Boolean>) {
    listState.animateScrollToItem(timelineIndex(rhythmShown, importing, pendingCount, settingsOpen, hasKey))
}
