package app.garvimex.ui.today

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * A negative offset is clamped to 0, so the target is never above the timeline start.
 */
internal suspend fun scrollToTimelineOffset(listState: LazyListState, offset: Int, rhythmShown: Boolean, importing: Boolean, pendingCount: Int, settingsOpen: MutableState<Boolean>, hasKey: State<Boolean>) {
    listState.animateScrollToItem(
        timelineIndex(rhythmShown, importing, pendingCount, settingsOpen, hasKey) + maxOf(offset, 0)
    )
}
