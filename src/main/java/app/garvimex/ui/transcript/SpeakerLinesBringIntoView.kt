package app.garvimex.ui.transcript

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the line into view when it becomes current; a failed scroll is ignored. */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringLineIntoView(now: Boolean, seen: BringIntoViewRequester) {
    // When now is false this does nothing and the scroll position is left unchanged.
    if (now) {
        runCatching { seen.bringIntoView() }
    }
}
