/*
 * Replaces a group of old memory events with newly built ones during a redo, after confirming that
 * the stored "after" snapshot still matches the database. Items worth keeping are first detached
 * from their events. The old events are then deleted, the new events are inserted with their
 * lines, and generated items that duplicate kept ones are dropped. Kept items are then reattached
 * to a new event, and non-manual skill cards are replaced. Finally a fresh "after" snapshot of the
 * exact rows written is captured, and the snapshot row is saved as applied.
 */
package app.garvimex.redo

import app.garvimex.data.MemoryEventEntity
import app.garvimex.data.MemoryItemEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.skills.SkillCardRow
import org.json.JSONObject

private val LINE_CATEGORIES = setOf("待办", "约定", "备忘")

/**
 * Categories must match unless both are in LINE_CATEGORIES. Items then count as duplicates on
 * equal trimmed content or a shared lineId. They also count when the candidate's line belongs to
 * the existing item's event: for example, lineEvents[3] = 7 and existing.eventId = 7.
 */
private fun isDuplicateLine(candidate: MemoryItemEntity, existing: MemoryItemEntity, lineEvents: Map<Long, Long?>): Boolean {
    if (existing.category != candidate.category && (existing.category !in LINE_CATEGORIES || candidate.category !in LINE_CATEGORIES)) return false
    if (existing.content.trim() == candidate.content.trim()) return true
    if (candidate.lineId != null && candidate.lineId == existing.lineId) return true
    return existing.eventId != null && candidate.lineId != null && lineEvents[candidate.lineId] == existing.eventId
}

internal suspend fun RedoEngine.commitReplaceBlock(
    checkpoint: () -> Unit,
    payload: JSONObject,
    oldIds: List<Long>,
    keepAllItems: Boolean,
    newEvents: List<Pair<MemoryEventEntity, List<Long>>>,
    itemsFor: (List<Long>) -> List<MemoryItemEntity>,
    participatingLines: List<TranscriptLineEntity>,
    cards: List<SkillCardRow>,
    newCards: List<SkillCardRow>,
    trackedSelectors: Map<String, String>,
    originalItems: List<Long>,
    snapshotRow: RedoSnapshotRow,
    oldEvents: List<MemoryEventEntity>
) {
    checkpoint()
    // Throws before any write, so a changed record aborts the redo with nothing modified.
    check(snapshots.unchanged(payload.getJSONObject("after"))) { "记录已被修改，请重新选择后重做" }
    val existing = dao.items(oldIds)
    // Because && binds tighter than ||, deleted or edited items are kept in any category or
    // status.
    val keepManualOrReviewed = if (keepAllItems) existing else existing.filter { it.category in setOf("待办", "约定") && it.status in setOf("Accepted", "Done", "Ignored") || it.deleted || it.editedAt != null }
    // The database rows lose their event link, but the in-memory copies keep their old eventId,
    // which is used by the duplicate check and the overlap search below.
    keepManualOrReviewed.forEach { dao.item(it.copy(eventId = null)) }
    val database = db.openHelper.writableDatabase
    // Lines are unlinked before their events are deleted.
    database.execSQL("UPDATE transcript_lines SET eventId = NULL WHERE eventId IN (${sqlIds(oldIds)})")
    database.execSQL("DELETE FROM memory_events WHERE id IN (${sqlIds(oldIds)})")
    val createdEventIds = newEvents.map { (event, lineIds) ->
        val eventId = db.memory().insertEvent(event)
        db.memory().assignLines(lineIds, eventId)
        eventId
    }
    // Created IDs arrive in the same order as newEvents.
    val insertableItems = itemsFor(createdEventIds)
    val lineEvents = participatingLines.associate { it.id to it.eventId }
    db.memory().insertItems(insertableItems.filter { candidate -> keepManualOrReviewed.none { isDuplicateLine(candidate, it, lineEvents) } })
    keepManualOrReviewed.forEach { item ->
        // Find the largest-overlap new event by timeline
        var maxOverlap = 0L
        var targetEventId: Long? = null
        val oldEvent = oldEvents.find { it.id == item.eventId }
        if (oldEvent != null) {
            // Index 0 is always taken first, even with zero overlap; later events win only with
            // strictly larger overlap. Overlaps 0, 5, 5 therefore pick index 1.
            newEvents.forEachIndexed { i, (e, _) ->
                val o = overlap(oldEvent.startAt, oldEvent.endAt, e.startAt, e.endAt)
                if (i == 0 || maxOverlap < o) { maxOverlap = o; targetEventId = createdEventIds[i] }
            }
        }
        // The item stays detached when its old event is not found or newEvents is empty.
        dao.item(item.copy(eventId = targetEventId))
    }
    db.memory().markDigested(participatingLines.map { it.id }, now())
    database.execSQL("DELETE FROM skill_cards WHERE id IN (${sqlIds(cards.filterNot { it.manual }.map { it.id })})")
    // A card missing endAt is treated as a one-unit span starting at `at`.
    val keptManualCards = newCards.filter { candidate -> cards.none { old -> old.manual && old.skillId == candidate.skillId && (old.entity == candidate.entity || overlap(old.at, old.endAt ?: (old.at + 1), candidate.at, candidate.endAt ?: (candidate.at + 1)) > 0) } }
    val newCardIds = keptManualCards.map { db.skills().save(it.copy(id = 0)) }
    // Record exact inserted rows for precise undo
    val trackedNewIds = linkedMapOf<String, String>()
    // Start from the tracked selectors
    trackedSelectors.forEach { (k, v) -> trackedNewIds[k] = v }
    // Override with exact IDs for inserted entities
    trackedNewIds["memory_events"] = "id IN (${sqlIds(createdEventIds)})"
    // Kept items and originalItems are tracked by id because they may not belong to a created
    // event.
    trackedNewIds["memory_items"] = "eventId IN (${sqlIds(createdEventIds)}) OR id IN (${sqlIds(keepManualOrReviewed.map { it.id } + originalItems)})"
    val manualIds = cards.filter { it.manual }.map { it.id }
    // Manual old cards were not deleted, so they stay in the tracked set.
    trackedNewIds["skill_cards"] = "id IN (${sqlIds(newCardIds + manualIds)})"
    payload.put("after", snapshots.capture(trackedNewIds))
    dao.snapshot(snapshotRow.copy(applied = true, payload = payload.toString()))
}
