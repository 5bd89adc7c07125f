package app.garvimex.things

import org.json.JSONArray

/**
 * Malformed JSON yields an empty alias list instead of throwing.
 */
internal fun aliases(json: String): List<String> =
    runCatching { JSONArray(json).let { array -> (0 until array.length()).map(array::getString) } }.getOrDefault(emptyList())

/**
 * valueOf throws on any stored enum name that no longer exists. sameAs is dropped when its id has
 * no thing row.
 */
internal fun ThingRecordRow.model(names: Map<Long, String>) = ThingRecord(
    id = id,
    thingId = thingId,
    name = name,
    action = ThingAction.valueOf(action),
    place = place,
    who = who,
    owner = ThingOwner.valueOf(owner),
    at = at,
    sourceLineId = sourceLineId,
    sourceText = sourceText,
    status = RecordStatus.valueOf(status),
    origin = ThingOrigin.valueOf(origin),
    explicit = explicit,
    sameAs = sameAsId?.let { id -> names[id]?.let { SameAsQuestion(id, it) } }
)

internal fun things(rows: List<ThingRow>, records: List<ThingRecordRow>): List<Thing> {
    val names = rows.associate { it.id to it.name }
    return rows.mapNotNull { row ->
        val accepted = records.filter { it.thingId == row.id && it.status == "Accepted" }
            .sortedWith(compareByDescending<ThingRecordRow> { it.at }.thenByDescending { it.id })
        // Things without any Accepted record are left out. Latest is the newest by at, with a
        // higher id winning ties.
        val latest = accepted.firstOrNull()?.model(names) ?: return@mapNotNull null
        val location = accepted.firstOrNull { it.action == ThingAction.Placed.name && it.place != null }
        // hasPending also counts Pending records on other things that point here via sameAsId.
        Thing(row.id, row.name, aliases(row.aliasesJson), ThingOwner.valueOf(row.owner), latest, location?.place, location?.at, accepted.size, records.any { it.status == "Pending" && (it.thingId == row.id || it.sameAsId == row.id) })
    }.sortedWith(compareByDescending<Thing> { it.latest.at }.thenByDescending { it.latest.id })
}
