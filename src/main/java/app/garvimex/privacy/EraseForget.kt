/*
 * Deletes the segments that select returns, with their transcript lines and related rows, and
 * returns the counts removed. When explicitEvent is set, only lines of that event are removed, and
 * a whole segment goes only if all its lines match. Each segment and its lines are appended to
 * files first, and non-blank paths outside "voice-input" are queued for cleanup.
 */
package app.garvimex.privacy

import app.garvimex.data.PrivacyFileCleanup
import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity

internal suspend fun eraseForget(
    onStage: (EventDeletionPhase) -> Unit,
    select: suspend () -> List<SegmentEntity>,
    explicitEvent: Long?,
    actions: RoomPrivacyActions,
    files: MutableList<Pair<SegmentEntity, List<TranscriptLineEntity>>>,
    keepEvents: Boolean,
): ForgetResult {
    onStage(EventDeletionPhase.Records)
    val segments = select()
    val events = buildSet {
        if (explicitEvent != null) add(explicitEvent)
    }.toMutableSet()
    var deletedSegments = 0
    var deletedLines = 0
    var deletedEvents = 0
    var deletedItems = 0
    segments.forEach { segment ->
        val lines = actions.db.voiceprint().lines(segment.id)
        files += segment to lines
        if (segment.path.isNotBlank() && segment.sourceId != "voice-input") {
            actions.dao.queueCleanup(PrivacyFileCleanup(segment.path))
        }
        // Example: a segment with lines for events 4, 4 and 7 and explicitEvent 4 yields two
        // selected lines, so only those two are deleted and the segment stays.
        val selected = if (explicitEvent == null) lines else lines.filter { it.eventId == explicitEvent }
        events += selected.mapNotNull { it.eventId }
        actions.dao.deleteSamples(segment.id)
        actions.dao.deleteExclusions(segment.id)
        if (selected.size == lines.size) {
            if (!keepEvents) deletedItems += actions.dao.deleteLineItems(segment.id)
            actions.dao.deleteLineVectors(segment.id)
            deletedLines += actions.dao.deleteLines(segment.id)
            deletedSegments += actions.dao.deleteSegment(segment.id)
        } else selected.forEach {
            deletedItems += actions.dao.deleteLineItemsById(it.id)
            deletedLines += actions.dao.deleteLine(it.id)
        }
    }
    // Each import record is invalidated once, after all segments are gone
    segments.mapNotNull { it.importRecordId }.distinct().forEach {
        actions.db.imports().invalidate(it)
    }
    if (!keepEvents) {
        events.forEach {
            // An event is removed only when no lines still reference it, so events shared with
            // surviving segments remain.
            if (actions.dao.eventLineCount(it) == 0) {
                deletedItems += actions.dao.deleteEventItems(it)
                deletedEvents += actions.dao.deleteEvent(it)
            }
        }
        actions.db.memory().repairMergedItems()
    }
    return ForgetResult(deletedSegments, deletedLines, deletedEvents, deletedItems)
}
