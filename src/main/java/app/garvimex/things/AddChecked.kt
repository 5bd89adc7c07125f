/*
 * Saves each checked draft and edit pair as an Accepted record with one timestamp, linked to a
 * thing found by id or name.
 */
package app.garvimex.things

import kotlin.Pair

private suspend fun RoomThingRepository.addChecked(
    checked: List<Pair<ThingDraft, ThingEdit>>,
    at: Long,
    sourceText: String,
    origin: ThingOrigin,
) {
    checked.forEach { (draft, edit) ->
        val row = ThingRecordRow(
            name = edit.name,
            action = edit.action.name,
            place = edit.place,
            who = edit.who,
            owner = edit.owner.name,
            at = at,
            sourceLineId = null,
            sourceText = sourceText,
            status = "Accepted",
            origin = origin.name,
            createdAt = at,
            acceptedAt = at,
        )
        // Uses the draft's thingId when it is set and found; if the id is null or the lookup
        // returns null, it falls back to findName.
        val target = draft.thingId?.let { dao.thing(it) } ?: findName(edit.name)
        val attachedId = attach(row, target)
        // The stored row takes the id that attach returns in place of its own thingId.
        dao.insertRecord(row.copy(thingId = attachedId))
    }
}
