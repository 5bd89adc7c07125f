/*
 * Renders one row of a lazy transcript list: it looks up the segment at the given index, provides
 * a transcript play source for the list's date, and builds a SegmentCard for it. The card's
 * callbacks come from action helpers and are remembered against their inputs, so recomposition
 * reuses them until a key changes. Selection mode adds row tracking and a selected flag; outside
 * it, selected stays null.
 */
package app.garvimex.ui.transcript

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import java.time.LocalDate

import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscriptRepository
import app.garvimex.ui.today.TimelineSelection
import app.garvimex.ui.today.trackRow

/**
 * Item content of the transcript list: renders one [SegmentCard] per segment,
 * with [PlaySource.Transcript] provided for the item's date.
 */
internal class TranscriptSegmentItem(
    private val items: List<SegmentTranscript>,
    private val date: LocalDate?,
    private val selection: TimelineSelection,
    private val realtime: Boolean,
    private val repository: TranscriptRepository,
    private val order: List<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items; an index past the end
        // throws.
        val item = items[index]
        // Every card below sees a transcript play source for date, which must be non-null here or
        // the !! throws.
        CompositionLocalProvider(
            LocalPlaySource provides PlaySource.Transcript(date!!),
        ) {
            val haptics = LocalHapticFeedback.current
            val segmentId = item.segmentId
            // animateItem is an extension on LazyItemScope, so the scope passed in supplies its
            // receiver.
            val cardModifier = with(scope) { Modifier.animateItem() }
                .then(if (selection.active) Modifier.trackRow(selection, segmentId) else Modifier)
            val onRetry = remember(repository, segmentId) { retrySegmentAction(repository, segmentId) }
            val onDelete = remember(repository, segmentId) { deleteFailedAction(repository, segmentId) }
            val onShare = remember(repository, segmentId) { shareSegmentAction(repository, segmentId) }
            val onTranscribeAnyway = remember(repository, segmentId) { transcribeAnywayAction(repository, segmentId) }
            // null when not in selection mode
            val selected = if (selection.active) segmentId in selection.ids else null
            // These keys include order, so a new order list builds fresh handlers instead of
            // reusing ones that captured the old list.
            val onLongClick = remember(haptics, selection, segmentId, order) { segmentLongPressAction(haptics, selection, segmentId, order) }
            val onClick = remember(selection, segmentId, order) { segmentToggleAction(selection, segmentId, order) }
            SegmentCard(
                item = item,
                modifier = cardModifier,
                realtime = realtime,
                onRetry = onRetry,
                onDelete = onDelete,
                onShare = onShare,
                onTranscribeAnyway = onTranscribeAnyway,
                selected = selected,
                onLongClick = onLongClick,
                onClick = onClick,
            )
        }
    }
}
