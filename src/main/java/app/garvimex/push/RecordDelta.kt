/*
 * Turns a validated snapshot into one JSON object per record, keyed as kind:id. It diffs those
 * objects against the stored SHA-256 hashes of their canonical form. changes emits sorted upserts,
 * then sorted deletes, as a records_delta document. acknowledge then replaces the stored hashes
 * and saves the state. Keys in the current trace's skipped set are never reported as deletes and
 * keep their old hashes.
 */
package app.garvimex.push

import app.garvimex.transcribe.VoiceInputMetadata

import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

/** 中文注释：按记录内容哈希差分，生成新增/变更和删除项。 */
object RecordDelta {

    /**
     * Events are kept for Timeline, or for Starred when the event is starred. Items, cards,
     * reviews and lines are all included. JSONObject.NULL keeps an absent field present as null,
     * because putting a Kotlin null would drop the key.
     */
    fun records(input: PushSnapshot, s: PushSubscription): Map<String, JSONObject> = buildMap {
        val data = input.validated()
        data.events.filter {
            s.records.contains(RecordKind.Timeline) ||
                (s.records.contains(RecordKind.Starred) && it.starred)
        }.forEach { this["event:${it.id}"] = JSONObject()
            .put("id", it.id).put("start", it.startAt).put("end", it.endAt)
            .put("title", it.title).put("summary", it.summary)
            .put("points", JSONArray(it.pointsJson)).put("people", JSONArray(it.peopleJson))
            .put("scene", it.scene).put("important", it.important).put("starred", it.starred)
            .put("starredAt", it.starredAt ?: JSONObject.NULL) }
        data.items.forEach { this["item:${it.id}"] = JSONObject()
            .put("id", it.id)
            .put("eventId", it.eventId ?: JSONObject.NULL)
            .put("origin", it.origin)
            .put("sourceText", it.sourceText ?: JSONObject.NULL)
            .put("category", it.category)
            .put("kind", it.kind ?: JSONObject.NULL)
            .put("content", it.content).put("status", it.status).put("at", it.createdAt)
            .put("due", it.dueAt ?: (it.dueText ?: JSONObject.NULL))
            .put("doneAt", it.doneAt ?: JSONObject.NULL)
            .put("who", it.who ?: JSONObject.NULL)
            .put("repeats", data.repeats[it.id] ?: 1) }
        data.cards.forEach { this["card:${it.id}"] = JSONObject()
            .put("id", it.id).put("date", LocalDate.ofEpochDay(it.date))
            .put("title", it.title).put("skill", it.skillName).put("summary", it.summary)
            .put("fields", JSONArray(it.fieldsJson)).put("values", JSONObject(it.valuesJson))
            .put("at", it.at) }
        data.reviews.forEach { this["review:${it.id}"] = JSONObject()
            .put("id", it.id).put("type", it.type).put("startDate", it.startDate)
            .put("endDate", it.endDate).put("brief", it.brief)
            .put("sections", JSONArray(it.sectionsJson)) }
        data.lines.forEach { this["line:${it.id}"] = JSONObject()
            .put("id", it.id).put("at", it.startAt).put("end", it.endAt)
            .put("eventId", it.eventId ?: JSONObject.NULL)
            .put("speaker", it.speakerName ?: (it.speakerTag ?: "某人"))
            .put("text", it.text).apply {
                // voice_input is added only when the stored metadata can be read.
                VoiceInputMetadata.read(it.voiceInputJson)?.let { metadata ->
                    put("voice_input", VoiceInputMetadata.json(metadata, s.lineContext))
                }
            } }
    }

    fun changes(current: Map<String, JSONObject>, old: JSONObject): JSONObject {
        val changes = JSONArray()
        // A record is upserted when its stored hash is missing or differs; the sorted map fixes
        // the order of entries.
        current.toSortedMap().forEach { (key, value) ->
            if (old.optString(key) != canonical(value).sha256())
                changes.put(changesEntry("upsert", key, value))
        }
        // Old keys missing from current become deletes with empty data.
        old.keys().asSequence().toList().filterNot { it in current }
            .filterNot { PushTrace.current()?.skipped.orEmpty().contains(it) }.sorted().forEach {
            changes.put(changesEntry("delete", it, JSONObject()))
        }
        return JSONObject().put("type", "records_delta").put("version", 1).put("changes", changes)
    }

    /**
     * Splits "item:42" into kind "item" and id 42L; toLong throws if the part after the colon is
     * not a number.
     */
    private fun changesEntry(op: String, key: String, data: JSONObject) = JSONObject()
        .put("op", op).put("kind", key.substringBefore(':'))
        .put("id", key.substringAfter(':').toLong()).put("data", data)

    /**
     * Drops every stored hash except those for skipped keys, then writes the current hashes and
     * saves.
     */
    fun acknowledge(current: Map<String, JSONObject>, state: PushSyncState) {
        state.records.keys().asSequence().toList()
            .filterNot { PushTrace.current()?.skipped.orEmpty().contains(it) }.forEach {
            state.records.remove(it)
        }
        current.forEach { (key, value) -> state.records.put(key, canonical(value).sha256()) }
        state.save()
    }

}
