/*
 * Searches stored things and their pending records by a text query and a place filter, returning
 * JSON results and filling the caller's source list. All things and records are read in one Room
 * transaction; each thing is matched on its name, aliases, latest place and person, last place,
 * and the fields of pending records linked to it. Pending records left unclaimed by any matched
 * thing are then matched on their own. Both passes share one cap of LIMIT results and set
 * truncated when it is hit. Each rendered record with a source line id gets a 1-based ref into
 * sources.
 */
package app.garvimex.things

import androidx.room.withTransaction
import app.garvimex.ask.AskSource
import app.garvimex.data.CaptureDatabase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** Bounded read-only tool that searches things and their records. */
class FindThingsTool(private val db: CaptureDatabase, private val zone: ZoneId) {
    fun execute(args: JSONObject, sources: MutableList<AskSource>): JSONObject {
        // Any argument key other than query and place fails with IllegalArgumentException.
        require(args.keys().asSequence().all { it in setOf("query", "place") })
        val query = args.arg("query"); val place = args.arg("place")
        // runBlocking makes this call block its thread; reading both tables in one transaction
        // keeps the thing and record lists consistent with each other.
        val (thingRows, records) = runBlocking {
            db.withTransaction {
                db.things().allThings() to db.things().allRecords()
            }
        }
        val namesById = thingRows.associate { it.id to it.name }
        val results = JSONArray(); var truncated = false; val matchedPending = mutableSetOf<Long>()
        for (thing in things(thingRows, records)) {
            // Pending records tied to this thing either directly or through sameAsId.
            val uncertain =
                records.filter {
                    it.status == "Pending" &&
                        (it.thingId == thing.id || it.sameAsId == thing.id)
                }
            val identity =
                listOf(thing.name, thing.latest.place, thing.lastPlace, thing.latest.who) +
                    thing.aliases + uncertain.flatMap { listOf(it.name, it.place, it.who) }
            // An empty query matches every thing, since matches treats an empty filter as a pass.
            if (identity.none { it.matches(query) }) continue
            val currentRecordPlaces = listOf(thing.latest.place, thing.lastPlace) +
                uncertain.map { it.place }
            // The place filter checks only current places and pending places, not older accepted
            // records.
            if (currentRecordPlaces.none { it.matches(place) }) continue
            // The cap is checked only after a thing fully matches: with 40 results stored, the
            // 41st match sets truncated and ends this pass.
            if (results.length() >= LIMIT) { truncated = true; break }
            // These pending ids are skipped by the second pass so no pending record is reported
            // twice.
            matchedPending += uncertain.map { it.id }
            val accepted =
                records.filter { it.thingId == thing.id && it.status == "Accepted" }.take(5)
            results.put(
                JSONObject()
                    .put("id", thing.id)
                    .put("name", thing.name)
                    .put("aliases", JSONArray(thing.aliases))
                    .put("current", accepted.first().record(namesById, sources))
                    .put("lastPlace", thing.lastPlace ?: JSONObject.NULL)
                    .put("lastPlaceAt", thing.lastPlaceAt ?: JSONObject.NULL)
                    .put(
                        "records",
                        JSONArray(accepted.map { it.record(namesById, sources) }),
                    )
                    .put(
                        "pending",
                        JSONArray(
                            uncertain.take(LIMIT).map {
                                it.record(namesById, sources)
                                    .put("sameAsUncertain", it.sameAsId != null)
                            },
                        ),
                    )
                    .put("pendingTruncated", uncertain.size > LIMIT),
            )
        }
        // Second pass over pending records not already shown under a matched thing; their query
        // match uses only the record's own name, place and person.
        for (pending in records.filter { it.status == "Pending" && it.id !in matchedPending }) {
            if (listOf(pending.name, pending.place, pending.who).none { it.matches(query) }) continue
            if (!pending.place.matches(place)) continue
            // Results from both passes share this one array, so LIMIT caps their combined count.
            if (results.length() >= LIMIT) { truncated = true; break }
            results.put(
                JSONObject()
                    .put("id", pending.thingId ?: JSONObject.NULL)
                    .put("name", pending.name)
                    .put("status", "未确认")
                    .put("current", JSONObject.NULL)
                    .put("sameAsUncertain", pending.sameAsId != null)
                    .put(
                        "records",
                        JSONArray().put(pending.record(namesById, sources)),
                    ),
            )
        }
        return JSONObject().put("results", results).put("truncated", truncated)
    }

    /**
     * A missing or JSON-null argument becomes an empty string, which turns that filter off; a
     * trimmed value longer than 100 characters is rejected.
     */
    private fun JSONObject.arg(name: String): String {
        if (!has(name) || isNull(name)) return ""
        val value = getString(name).trim()
        require(value.length <= 100)
        return value
    }

    /**
     * An empty filter matches anything, null included; otherwise null never matches and the test
     * is a case-insensitive substring check.
     */
    private fun String?.matches(required: String) =
        required.isEmpty() || this != null && contains(required, ignoreCase = true)

    private fun ThingRecordRow.record(
        names: Map<Long, String>, sources: MutableList<AskSource>,
    ): JSONObject {
        val model = model(names)
        return JSONObject()
            .put("id", model.id)
            .put("action", model.action.title)
            .put("place", model.place ?: JSONObject.NULL)
            .put("who", model.who ?: JSONObject.NULL)
            .put("status", if (model.status == RecordStatus.Pending) "未确认" else "已确认")
            .put("at", model.at)
            .put(
                "time",
                Instant.ofEpochMilli(model.at)
                    .atZone(zone)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
            )
            .put("sourceLineId", model.sourceLineId ?: JSONObject.NULL)
            .put("sourceText", model.sourceText ?: JSONObject.NULL)
            .also { json ->
                model.sourceLineId?.let { lineId ->
                    val source = AskSource(
                        "line", lineId, model.at, model.name, model.sourceText ?: "",
                    )
                    // The ref is a 1-based position: if sources already holds a line entry with
                    // this id at index 2, the ref is 3; otherwise the source is appended and the
                    // ref is the new list size.
                    val number =
                        (sources.indexOfFirst { it.kind == source.kind && it.id == lineId } + 1)
                            .takeIf { it > 0 }
                            ?: {
                                sources += source
                                sources.size
                            }()
                    json.put("ref", number)
                }
            }
    }

    /**
     * Caps both the total result count and the pending records listed per thing.
     */
    private companion object { const val LIMIT = 40 }
}
