/*
 * Memory data-access contract: the abstract members are the storage operations, and the open
 * methods combine them into multi-step writes whose order matters. Digest flow: rememberDigest
 * checks that a digest's transcript lines still exist and records its token usage, then saveDigest
 * inserts events, attaches lines, filters new items against protected ones, writes done hints and
 * finally marks the lines digested. Token usage is accumulated per day and purpose by first
 * ensuring a zeroed row and then adding to it. Event edits and restores first rewrite stored point
 * JSON through validPoints, so later raw updates always see a JSON array.
 */
package app.garvimex.data

import app.garvimex.usage.UsagePurpose

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.Flow

import org.json.JSONArray
import org.json.JSONException

abstract class MemoryDao {

    /**
     * Returns the new row id, which addManualItems passes straight to setItemStatus.
     */
    protected abstract suspend fun insertManualItem(row: MemoryItemEntity): Long

    // Rows are inserted in reverse order and each one is accepted at its own creation time.
    open suspend fun addManualItems(rows: List<MemoryItemEntity>) {
        rows.asReversed().forEach {
            val id = insertManualItem(it)
            setItemStatus(id, "Accepted", it.createdAt)
        }
    }

    /**
     * addUsage calls this with zero counts before adding, so it must leave an existing row for the
     * same day and purpose untouched, or earlier totals would be lost.
     */
    abstract suspend fun insertUsage(row: LlmUsageV2Entity)

    /**
     * addUsage passes the prompt count as p and the completion count as c.
     */
    abstract suspend fun addUsageRow(day: String, purpose: String, p: Long, c: Long)

    /**
     * The purpose is keyed by its enum name, so renaming a UsagePurpose constant would start a
     * separate total.
     */
    open suspend fun addUsage(day: String, prompt: Long, completion: Long, purpose: UsagePurpose = UsagePurpose.Other) {
        // Make sure the row for this day and purpose exists, then add the tokens to it.
        insertUsage(LlmUsageV2Entity(day, purpose.name, 0L, 0L, 0))
        addUsageRow(day, purpose.name, prompt, completion)
    }

    abstract fun usageByPurpose(from: String, to: String): Flow<List<LlmUsageV2Entity>>

    /**
     * rememberDigest treats -1 as "nothing was inserted".
     */
    abstract suspend fun insertPendingDigest(row: PendingDigest): Long

    abstract suspend fun pendingDigests(): List<PendingDigest>

    abstract suspend fun pendingDigest(id: String): PendingDigest?

    abstract suspend fun removePendingDigest(id: String)

    /**
     * Returns false only when some referenced lines are missing; for ids [1, 2, 3] with two lines
     * found, usage is recorded and false returned.
     */
    open suspend fun rememberDigest(row: PendingDigest): Boolean {
        val backedByTexts = refreshLines(row.ids())
        if (backedByTexts.size != row.ids().size) {
            // Usage is still recorded when some of the digest's lines are gone.
            addUsage(row.day, row.promptTokens, row.completionTokens, UsagePurpose.Digest)
            return false
        }
        // A -1 id still returns true, but without recording usage.
        val id = insertPendingDigest(row)
        // Usage is recorded only when the pending row was actually inserted.
        if (id != -1L) addUsage(row.day, row.promptTokens, row.completionTokens, UsagePurpose.Digest)
        return true
    }

    abstract fun observeUndigestedCount(): Flow<Int>

    abstract suspend fun undigestedLines(): List<TranscriptLineEntity>

    abstract suspend fun unfinishedSegments(start: Long, end: Long): Int

    abstract suspend fun insertEvent(row: MemoryEventEntity): Long

    abstract suspend fun insertItems(rows: List<MemoryItemEntity>)

    /**
     * Both digest methods use this as an existence check by comparing result size with the
     * requested ids, so it should return one row per existing id.
     */
    abstract suspend fun refreshLines(ids: List<Long>): List<TranscriptLineEntity>

    /** Inserts the events and assigns their lines, inserts the items that don't duplicate a protected one,
     *  writes done hints and finally marks all lines as digested. Does nothing if some lines are gone. */
    open suspend fun saveDigest(
        events: List<Pair<MemoryEventEntity, List<Long>>>,
        items: (List<Long>) -> List<MemoryItemEntity>,
        allLineIds: List<Long>, at: Long,
        doneHints: List<Pair<Long, Long>> = emptyList(),
        hintCandidates: Set<Long> = emptySet(),
    ) {
        // Comparing with the distinct count lets duplicate ids pass: [5, 5, 6] with both lines
        // present gives 2 == 2. Returning here writes no events, items or digested marks.
        if (refreshLines(allLineIds).size != allLineIds.distinct().size) return
        // Read once before any insert, so new items of this call are never compared with each
        // other.
        val protected = protectedItems()
        // Line owners are read before this digest's events are inserted.
        val lineEventIds = refreshLines(allLineIds).associate { it.id to it.eventId }
        // newEventIds matches events index by index, which the items callback can rely on.
        val newEventIds = buildList {
            events.forEach { (event, associatedLineIds) ->
                val eventId = insertEvent(event)
                // An event with an empty line list is inserted without assigning any lines.
                if (associatedLineIds.isNotEmpty()) assignLines(associatedLineIds, eventId)
                add(eventId)
            }
        }
        // Called after the events exist so the built items can reference the new event ids.
        val newItems = items(newEventIds)
        // Events that already owned lines of this batch before this digest.
        val recordedEventIds = lineEventIds.values.filterNotNull().toSet()
        val keptItems = newItems.filter { new ->
            val newEventId = new.lineId?.let(lineEventIds::get)
            protected.none { old ->
                // 待办/约定/备忘 count as one family; within a family any of the matches below is a duplicate.
                val sameFamily = old.category == new.category ||
                    (old.category in setOf("待办", "约定", "备忘") && new.category in setOf("待办", "约定", "备忘"))
                // Any one match drops the new item, e.g. an old 约定 "buy milk " and a new 备忘 " buy
                // milk" share a family and equal trimmed content.
                sameFamily && (
                    (new.lineId != null && old.lineId == new.lineId) ||
                    old.content.trim() == new.content.trim() ||
                    (old.eventId != null && newEventId == old.eventId) ||
                    // An item without a line matches an old item whose event already owns lines of this batch.
                    (new.lineId == null && old.eventId in recordedEventIds)
                )
            }
        }
        // No insert call is made when every item was filtered out.
        if (keptItems.isNotEmpty()) insertItems(keptItems)
        val allowedHintLines = allLineIds.toSet()
        doneHints.filter { (itemId, line) -> itemId in hintCandidates && line in allowedHintLines }.forEach { (itemId, line) ->
            val current = itemIncludingDeleted(itemId) ?: return@forEach
            // Reloads the line to get its start time; a line that no longer exists is skipped.
            val line = refreshLines(listOf(line)).singleOrNull() ?: return@forEach
            // A malformed dismissed list throws JSONException, which ends saveDigest before
            // markDigested.
            val dismissed = JSONArray(current.dismissedDoneLinesJson)
            // optLong gives 0 for non-numeric entries, so such entries never match a real line id.
            val dismissedLine = (0 until dismissed.length()).any { dismissed.optLong(it) == line.id }
            // Only a line spoken after the item was created counts as evidence that it is done.
            if (!dismissedLine && line.startAt > current.createdAt) writeDoneHint(itemId, line.id, line.startAt)
        }
        // Runs last, so an exception in any earlier step leaves these lines undigested.
        markDigested(allLineIds, at)
    }

    // Inserts the optional event and attaches the items to it; returns the number of rows written.
    open suspend fun saveScanned(event: MemoryEventEntity?, items: List<MemoryItemEntity>): Int {
        // Counts one for the event plus each item: an event with 3 items returns 4.
        var n = 0
        val eventId = event?.let { insertEvent(it).also { n += 1 } }
        if (items.isNotEmpty()) {
            // Items go through addManualItems, so they are inserted in reverse and accepted; with
            // no event they keep their own eventId.
            addManualItems(if (eventId == null) items else items.map { it.copy(eventId = eventId) })
            n += items.size
        }
        return n
    }

    abstract suspend fun markDigested(ids: List<Long>, at: Long)

    protected abstract suspend fun pendingStarredItems(id: Long): List<Long>

    /** Starring an event also accepts its pending items. */
    open suspend fun setStarred(id: Long, starred: Boolean, at: Long = System.currentTimeMillis()) {
        // Unstarring clears the starred time to null and leaves item statuses unchanged.
        updateStarred(id, starred, if (starred) at else null)
        if (starred) {
            pendingStarredItems(id).forEach { setItemStatus(it, "Accepted", at) }
        }
    }

    abstract fun starredEvents(): Flow<List<MemoryEventEntity>>

    abstract fun starredItems(): Flow<List<MemoryItemEntity>>

    abstract fun observeUsage(): Flow<List<LlmUsageEntity>>

    /**
     * Re-serializes a valid JSON array; any text that does not parse as an array, including a JSON
     * object, becomes "[]".
     */
    private fun validPoints(text: String): String = try {
        JSONArray(text).toString()
    } catch (e: JSONException) {
        "[]"
    }

    /**
     * A missing event makes this a no-op; otherwise stored points are normalized before the edit,
     * and a null original stays null.
     */
    open suspend fun editEvent(id: Long, title: String, summary: String, points: String, at: Long) {
        val current = event(id) ?: return
        normalizeEventPoints(id, validPoints(current.pointsJson), current.originalPointsJson?.let { validPoints(it) })
        editEventRaw(id, title, summary, validPoints(points), at)
    }

    /**
     * Same normalization as editEvent before restoring.
     */
    open suspend fun restoreEvent(id: Long) {
        val current = event(id) ?: return
        normalizeEventPoints(id, validPoints(current.pointsJson), current.originalPointsJson?.let { validPoints(it) })
        restoreEventRaw(id)
    }

    /**
     * Adds the current hint line to the dismissed list, which saveDigest checks so that line never
     * produces a hint for this item again; no hint means no change.
     */
    open suspend fun dismissDoneHint(id: Long) {
        val current = itemIncludingDeleted(id) ?: return
        val line = current.doneHintLineId ?: return
        clearDoneHint(id, JSONArray(current.dismissedDoneLinesJson).put(line).toString())
    }

    open suspend fun updateItem(
        id: Long, content: String, dueAt: Long?, hasTime: Boolean, who: String?,
        at: Long = System.currentTimeMillis(),
    ) {
        // Blank content throws IllegalArgumentException before anything is written.
        require(content.isNotBlank())
        val due = dueAt?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()) }
        // Without a time the due value is the start of that day.
        val dueValue = if (hasTime) dueAt else due?.let { it.toLocalDate()?.atStartOfDay(it.zone)?.toInstant()?.toEpochMilli() }
        // The text uses the same system zone, with minutes only when hasTime is set.
        val dueText = due?.format(DateTimeFormatter.ofPattern(if (hasTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"))
        // A blank or whitespace-only who is stored as null.
        updateItemRow(id, content.trim(), dueValue, dueText, who?.trim()?.takeIf { it.isNotEmpty() }, at)
    }

    open suspend fun setItemsStatus(ids: List<Long>, status: String, at: Long = System.currentTimeMillis()) {
        // Duplicates are written once and all rows share the same time.
        ids.distinct().forEach { setItemStatus(it, status, at) }
    }

    open suspend fun rhythmSnapshot(start: Long, end: Long): RhythmSnapshot {
        val spans = rhythmSpans(start, end)
        // Media is read from start up to the latest span end rather than to end; with no spans it
        // is not queried.
        val media = spans.maxOfOrNull { it.endAt }?.let { rhythmMedia(start, it) } ?: emptyList()
        return RhythmSnapshot(spans, media, rhythmEvents(start, end))
    }

    open suspend fun reorder(ids: List<Long>) {
        // Positions follow the given order after removing repeats: [9, 4, 9] sets 9 to 0 and 4 to
        // 1.
        ids.distinct().forEachIndexed { index, id -> setSortOrder(id, index.toLong()) }
    }

    // Every item merged into the same missing parent is re-parented to the first item of its group.
    open suspend fun repairMergedItems() {
        orphanedMergedItems().groupBy { it.mergedInto }.values.forEach { group ->
            val parent = group.first().id
            // Example: items 3, 5 and 8 merged into a missing 2 become 3 with no parent and 5 and
            // 8 merged into 3.
            group.forEach { setMergeParent(it.id, if (it.id == parent) null else parent) }
        }
    }

    open suspend fun deleteEvent(id: Long) {
        hideEvent(id)
        // Runs after hiding, so any merged items reported as orphaned at that point are regrouped.
        repairMergedItems()
    }

    abstract fun activeEventTimes(start: Long, end: Long): Flow<List<Long>>

    abstract fun activeItemTimes(start: Long, end: Long): Flow<List<Long>>

    abstract fun appointments(): Flow<List<MemoryItemEntity>>

    abstract suspend fun assignLines(ids: List<Long>, eventId: Long)

    /**
     * Receives the full new dismissed-lines JSON, not a single line.
     */
    protected abstract suspend fun clearDoneHint(id: Long, lines: String)

    abstract fun dayItems(start: Long, end: Long): Flow<List<MemoryItemEntity>>

    abstract suspend fun deleteItem(id: Long)

    abstract suspend fun diaryLines(start: Long, end: Long): List<TranscriptLineEntity>

    abstract fun doneHintLines(): Flow<List<TranscriptLineEntity>>

    abstract fun doneItems(from: Long): Flow<List<MemoryItemEntity>>

    protected abstract suspend fun editEventRaw(id: Long, title: String, summary: String, points: String, at: Long)

    abstract suspend fun event(id: Long): MemoryEventEntity?

    abstract fun eventLines(eventId: Long): Flow<List<TranscriptLineEntity>>

    abstract fun events(start: Long, end: Long): Flow<List<MemoryEventEntity>>

    abstract suspend fun firstEventLineId(eventId: Long): Long?

    abstract suspend fun hideEvent(id: Long)

    abstract suspend fun ignoredForDigest(since: Long): List<MemoryItemEntity>

    abstract fun importantEvents(): Flow<List<MemoryEventEntity>>

    abstract fun importantItems(): Flow<List<MemoryItemEntity>>

    abstract fun inProgress(): Flow<List<MemoryItemEntity>>

    /**
     * Done hints and dismissals use this so they also work on deleted items.
     */
    abstract suspend fun itemIncludingDeleted(id: Long): MemoryItemEntity?

    abstract fun itemsBetween(start: Long, end: Long): Flow<List<MemoryItemEntity>>

    abstract fun itemsByCategory(categories: List<String>): Flow<List<MemoryItemEntity>>

    abstract suspend fun latestDiaryAt(includeLines: Boolean): Long?

    abstract suspend fun mergeInto(id: Long, target: Long)

    abstract fun mergedItems(id: Long): Flow<List<MemoryItemEntity>>

    protected abstract suspend fun normalizeEventPoints(id: Long, points: String, original: String?)

    abstract fun ongoing(): Flow<List<MemoryItemEntity>>

    abstract suspend fun orphanedMergedItems(): List<MemoryItemEntity>

    abstract fun pendingItems(): Flow<List<MemoryItemEntity>>

    /**
     * The set saveDigest checks new items against for duplicates.
     */
    abstract suspend fun protectedItems(): List<MemoryItemEntity>

    abstract fun repeatCounts(): Flow<List<ItemRepeatCount>>

    protected abstract suspend fun restoreEventRaw(id: Long)

    protected abstract suspend fun rhythmEvents(start: Long, end: Long): List<RhythmEvent>

    protected abstract suspend fun rhythmMedia(start: Long, end: Long): List<RhythmSpan>

    protected abstract suspend fun rhythmSpans(start: Long, end: Long): List<RhythmSpan>

    abstract suspend fun segmentLinesOf(lineId: Long): List<TranscriptLineEntity>

    abstract suspend fun setImportant(id: Long, important: Boolean)

    abstract suspend fun setItemStatus(id: Long, status: String, at: Long = System.currentTimeMillis())

    abstract suspend fun setMergeParent(id: Long, target: Long?)

    abstract suspend fun setSortOrder(id: Long, order: Long)

    abstract suspend fun setStrongReminder(id: Long, on: Boolean)

    abstract suspend fun unfinishedForDigest(): List<MemoryItemEntity>

    abstract suspend fun unmerge(id: Long)

    /**
     * Receives trimmed content, the computed due value and text, and who as null when blank.
     */
    protected abstract suspend fun updateItemRow(id: Long, content: String, dueAt: Long?, dueText: String?, who: String?, at: Long)

    protected abstract suspend fun updateStarred(id: Long, starred: Boolean, at: Long?)

    abstract suspend fun voiceprintPending(ids: List<Long>): Int

    /**
     * saveDigest passes the line's start time as at.
     */
    protected abstract suspend fun writeDoneHint(id: Long, line: Long, at: Long)

}
