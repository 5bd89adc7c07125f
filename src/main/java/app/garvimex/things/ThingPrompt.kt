package app.garvimex.things

import app.garvimex.data.TranscriptLineEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** The things request: what the model gets (lines, context, known things) and how its reply is read. */
object ThingPrompt {
    private val clock = DateTimeFormatter.ofPattern("MM-dd HH:mm")

    /** Lines before the batch that may finish a sentence it starts: at most 8, within 30 minutes. */
    fun context(lines: List<TranscriptLineEntity>, before: List<TranscriptLineEntity>): List<TranscriptLineEntity> {
        val ids = lines.mapTo(HashSet()) { it.id }
        val first = lines.minOfOrNull { it.startAt } ?: return emptyList()
        return before.filter { it.id !in ids && it.startAt <= first && first - it.startAt <= 30 * 60_000L }.takeLast(8)
    }

    /**
     * Things the lines or the context name, by name or alias, in the given order (the callers put
     * the most recent first); at most 50.
     */
    fun known(lines: List<TranscriptLineEntity>, context: List<TranscriptLineEntity>, things: List<Thing>): List<Thing> {
        val text = (context + lines).joinToString("\n") { it.text }
        return things.filter { thing -> (thing.aliases + thing.name).any { it.isNotBlank() && text.contains(it, ignoreCase = true) } }.take(50)
    }

    /** The rules: the user's template as it stands. */
    fun system(template: String): String = template.trim()

    /**
     * The request as JSON: the new lines, the context, the known things with where they are now.
     * [auto] marks lines the user handed in on purpose (typed), not overheard.
     */
    fun input(
        lines: List<TranscriptLineEntity>,
        context: List<TranscriptLineEntity>,
        known: List<Thing>,
        auto: Boolean = false,
    ): String = JSONObject()
        .put("lines", JSONArray(lines.map(::line)))
        .put("context", JSONArray(context.map(::line)))
        .put("known", JSONArray(known.map { thing ->
            JSONObject()
                .put("id", thing.id)
                .put("name", thing.name)
                .put("aliases", JSONArray(thing.aliases))
                .put("owner", thing.owner.name)
                .put("latest", thing.latest.action.name)
                .put("place", thing.lastPlace ?: JSONObject.NULL)
                .put("who", thing.latest.who ?: JSONObject.NULL)
        }))
        .put("auto", auto)
        .toString()

    private fun line(line: TranscriptLineEntity) = JSONObject()
        .put("id", line.id)
        .put("at", Instant.ofEpochMilli(line.startAt).atZone(ZoneId.systemDefault()).format(clock))
        .put("speaker", line.speakerName ?: "待确认")
        .put("text", line.text)

    /**
     * Reads {"items":[...]} into proposals. An item must name a line of [lines] (lineId is its
     * database id), a name and a known action; Placed needs a place and Lent a who, else the item
     * is dropped. thingId and sameAs count only when they are among [known]. Throws on a reply
     * that is not such JSON.
     */
    fun parse(content: String, lines: List<TranscriptLineEntity>, known: Set<Long>, at: Long): List<ThingProposal> {
        val cleaned = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val items = JSONObject(cleaned).getJSONArray("items")
        val byId = lines.associateBy { it.id }
        return (0 until items.length()).mapNotNull { index ->
            val item = items.optJSONObject(index) ?: return@mapNotNull null
            val line = byId[item.optLong("lineId", -1)] ?: return@mapNotNull null
            val name = item.text("name") ?: return@mapNotNull null
            val action = ThingAction.entries.firstOrNull { it.name == item.optString("action") } ?: return@mapNotNull null
            val place = item.text("place")
            val who = item.text("who")
            if (action == ThingAction.Placed && place == null || action == ThingAction.Lent && who == null) return@mapNotNull null
            val owner = ThingOwner.entries.firstOrNull { it.name == item.optString("owner") } ?: ThingOwner.Mine
            ThingProposal(
                ThingRecordRow(
                    thingId = item.id("thingId")?.takeIf { it in known },
                    name = name.take(40),
                    action = action.name,
                    place = place?.take(80),
                    who = who?.take(40),
                    owner = owner.name,
                    at = line.startAt,
                    sourceLineId = line.id,
                    sourceText = line.text,
                    explicit = item.optBoolean("explicit", false),
                    sameAsId = item.id("sameAs")?.takeIf { it in known },
                    createdAt = at,
                ),
            )
        }
    }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

    private fun JSONObject.id(key: String): Long? = if (isNull(key)) null else optLong(key, -1).takeIf { it > 0 }
}
