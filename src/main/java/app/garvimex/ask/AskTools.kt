/*
 * Builds SQL for a fixed set of retrieval tools from a JSON spec, runs it, and turns the rows into
 * JSON results. query checks the model's input against each tool's allowed fields and assembles
 * WHERE clauses with bound arguments. read runs a Query and converts each cursor row. semantic and
 * semanticIds reuse query's filter clause to score stored embeddings by cosine similarity. execute
 * merges keyword and semantic hits, gives each result a reference number from the shared sources
 * list, and stops adding results once the output passes a size budget.
 */
package app.garvimex.ask

import androidx.sqlite.db.SimpleSQLiteQuery
import app.garvimex.data.CaptureDatabase
import app.garvimex.digest.DigestPrompt
import app.garvimex.digest.ItemStatus
import app.garvimex.search.Embedder
import app.garvimex.search.SearchTokens
import app.garvimex.search.Vectors
import app.garvimex.transcribe.VoiceInputMetadata
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Parameterized retrieval tools. The model only supplies values for fields declared in the tool spec. */
class AskTools(
    private val db: CaptureDatabase,
    private val spec: JSONObject,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val embedder: () -> Embedder? = { null },
) {
    // Holds the SQL text, the arguments in the same order as its ? placeholders, and the spec's
    // kind, which read copies into every row.
    data class Query(val sql: String, val args: List<Any>, val kind: String)

    // When ids is given, only those row ids match, and an empty list adds "0" so that no rows
    // match.
    fun query(name: String, input: JSONObject, ids: List<Long>? = null): Query {
        require(name in setOf("search_lines", "search_events", "list_items", "get_day"))
        val tool = spec.getJSONObject(name)
        val allowed = when (name) {
            "search_lines" -> setOf("keywords", "from", "to", "speaker")
            "search_events" -> setOf("keywords", "from", "to", "starred_only")
            "list_items" -> setOf("keywords", "category", "status", "from", "to")
            else -> setOf("date")
        }
        /**
         * Any key outside the tool's allowed set throws IllegalArgumentException.
         */
        require(input.keys().asSequence().all { it in allowed })
        require(name != "search_lines" || input.has("keywords"))
        /**
         * get_day becomes a from/to pair on the same day D. Because timestamp adds a day for the
         * end, the range runs from the start of D to the start of the next day.
         */
        val raw = if (name == "get_day") {
            val day = input.getString("date")
            require(day.length == 10)
            JSONObject().put("from", day).put("to", day)
        } else input
        val where = mutableListOf(tool.getString("where"))
        val args = mutableListOf<Any>()
        /**
         * The value must be a real JSON boolean, because optBoolean below would also accept the
         * string "true".
         */
        require(!raw.has("starred_only") || raw.get("starred_only") is Boolean)
        val starred = raw.optBoolean("starred_only", false)
        if (starred) where += "e.starred = 1"
        if (name == "list_items") where += "i.deleted = 0 AND i.mergedInto IS NULL"
        /**
         * The to bound is exclusive, but timestamp moves it forward by one day or one minute, so
         * the named day or minute is still included.
         */
        listOf("from" to ">=", "to" to "<").forEach { (key, op) ->
            if (raw.has(key) && !raw.isNull(key)) {
                where += "${tool.getString("time")}$op?"
                args += timestamp(raw.getString(key), key == "to", zone)
            }
        }
        /**
         * Equal from and to dates pass, because the end timestamp is a day later than the start.
         */
        if (raw.has("from") && !raw.isNull("from") && raw.has("to") && !raw.isNull("to")) {
            require(timestamp(raw.getString("from"), false, zone) < timestamp(raw.getString("to"), true, zone))
        }
        val keywords = if (raw.has("keywords")) raw.getJSONArray("keywords") else JSONArray()
        /**
         * At most 8 terms are allowed, and each must be non-blank after trimming and at most 80
         * characters long.
         */
        require(keywords.length() <= 8)
        val terms = (0 until keywords.length()).map {
            keywords.getString(it).trim().also { term -> require(term.isNotBlank() && term.length <= 80) }
        }
        val table = when (name) {
            "search_lines" -> "lines_fts"; "list_items" -> "items_fts"; else -> "events_fts"
        }
        val alias = when (name) { "search_lines" -> "l"; "list_items" -> "i"; else -> "e" }
        if (terms.isNotEmpty()) {
            val match = SearchTokens.match(terms)
            // If no match expression comes back, "0" makes the whole query empty instead of
            // dropping the keyword filter.
            if (match.isEmpty()) where += "0"
            else {
                where += "$alias.id IN (SELECT rowid FROM $table WHERE $table MATCH ?)"
                args += match
            }
        }
        ids?.let {
            if (it.isEmpty()) where += "0" else { where += "$alias.id IN (${it.joinToString { "?" }})"; args.addAll(it) }
        }
        listOf("speaker", "category", "status").forEach { key ->
            if (raw.has(key) && !raw.isNull(key)) {
                val value = raw.getString(key)
                require(value.length in 1..80)
                if (key == "category") require(value in DigestPrompt.CATEGORIES)
                if (key == "status") require(value in ItemStatus.entries.map(ItemStatus::name))
                // The spec may map a filter to one column or to an array of columns. Each column
                // gets its own placeholder with the same value, and the columns are joined with
                // OR.
                val fields = tool.optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } }
                    ?: listOf(tool.getString(key))
                where += fields.joinToString(" OR ", "(", ")") { "$it=?" }
                fields.forEach { _ -> args += value }
            }
        }
        /**
         * Starred events without keywords are ordered by when they were starred.
         */
        val time = if (starred && terms.isEmpty()) "e.starredAt" else tool.getString("time")
        /**
         * Selecting 41 rows lets execute detect more than 40 matches and report truncated.
         */
        val sql = "SELECT ${tool.getString("select")}${if (name == "search_lines") ", l.voiceInputJson" else ""} FROM ${tool.getString("table")} WHERE ${where.joinToString(" AND ")} ORDER BY $time DESC, $alias.id DESC LIMIT 41"
        return Query(sql, args, tool.getString("kind"))
    }

    // voiceInputJson becomes voice_input, with its before and after text cut to 750 characters.
    // starred becomes a boolean, id, at and starred_at become longs, and other columns become
    // strings of at most 900 characters. SQL NULL becomes JSONObject.NULL.
    private fun read(q: Query): List<JSONObject> = db.query(SimpleSQLiteQuery(q.sql, q.args.toTypedArray())).use { c ->
        buildList {
            while (c.moveToNext()) add(JSONObject().also { row ->
                for (i in 0 until c.columnCount) {
                    val narrowedName = c.getColumnName(i) == "voiceInputJson"
                    val key = if (narrowedName) "voice_input" else c.getColumnName(i)
                    row.put(key, if (c.isNull(i)) JSONObject.NULL else when {
                        c.getColumnName(i) == "voiceInputJson" -> VoiceInputMetadata.read(c.getString(i))
                            ?.let { VoiceInputMetadata.json(it.copy(before = it.before?.take(750), after = it.after?.take(750))) }
                            ?: JSONObject.NULL
                        c.getColumnName(i) == "starred" -> c.getInt(i) != 0
                        c.getColumnName(i) in setOf("id", "at", "starred_at") -> c.getLong(i)
                        else -> c.getString(i).take(900)
                    })
                }
                row.put("kind", q.kind)
            })
        }
    }

    private fun withoutKeywords(input: JSONObject): JSONObject {
        // The copy is deep, through a string round trip, so the caller's input keeps its keywords.
        val copy = JSONObject(input.toString())
        copy.remove("keywords")
        return copy
    }

    private fun semanticIds(name: String, input: JSONObject, seed: FloatArray, model: String): List<Pair<Long, Double>> {
        // The query runs without keywords so that the keyword match does not narrow the embedding
        // rows, while the other filters still apply and are still checked.
        val query = query(name, withoutKeywords(input))
        val kind = query.kind
        val alias = if (kind == "item") "i" else "e"
        val table = spec.getJSONObject(name).getString("table")
        // Reuse the filter clause of the keyword-free query to restrict the embedding rows.
        val where = query.sql.substringAfterLast(" FROM $table WHERE ").substringBeforeLast(" ORDER BY ")
        // The join has no ON clause, so the v.refId condition pairs rows. The arguments follow the
        // placeholder order: filter values, then kind, then model.
        val sql = "SELECT v.refId,v.dim,v.vector FROM embeddings v JOIN $table WHERE $where AND v.kind=? AND v.refId=$alias.id AND v.model=?"
        val args = query.args + kind + model
        return db.query(SimpleSQLiteQuery(sql, args.toTypedArray())).use { cursor ->
            buildList<Pair<Long, Double>> {
                while (cursor.moveToNext()) {
                    // Rows whose vector fails to decode are skipped, and non-finite scores are
                    // dropped. The 20 best scores are kept.
                    val vector = runCatching { Vectors.decode(cursor.getBlob(2), cursor.getInt(1)) }.getOrNull() ?: continue
                    val score = Vectors.cosine(seed, vector)
                    if (score.isFinite()) add(cursor.getLong(0) to score)
                }
            }.sortedByDescending { it.second }.take(20)
        }
    }

    private fun semantic(names: List<String>, input: JSONObject, keywords: String): Map<String, List<Pair<Long, Double>>> {
        // This returns an empty map when there is no embedder, when it is not ready, or when any
        // exception is thrown. The finally block closes the engine on each of these paths.
        val engine = embedder() ?: return emptyMap()
        return try {
            if (!engine.ready()) return emptyMap()
            val raw = engine.embed(keywords, true)
            val seed = Vectors.normalize(raw)
            names.associateWith { semanticIds(it, input, seed, engine.model) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation is not swallowed by the
            // general catch below.
            throw error
        } catch (_: Exception) {
            emptyMap()
        } finally {
            (engine as? AutoCloseable)?.close()
        }
    }

    fun execute(name: String, args: JSONObject, sources: MutableList<AskSource>): JSONObject {
        if (name == "find_things") return app.garvimex.things.FindThingsTool(db, zone).execute(args, sources)
        val (items, partial) = if (name == "semantic_search") {
            // Only query, from and to are accepted.
            require(args.keys().asSequence().all { it in setOf("query", "from", "to") })
            val request = args.getString("query").trim()
            require(request.length in 1..1000)
            val filters = JSONObject(args.toString()).also { it.remove("query") }
            // The built query is discarded. This call applies query's checks to from and to before
            // any embedding work.
            query("search_events", filters)
            val ranked = (semantic(listOf("search_events", "list_items"), filters, request)
                .flatMap { (kind, seeds) -> seeds.map { Triple(kind, it.first, it.second) } })
                .sortedByDescending { it.third }
            // Only the 10 best scores across both tools are kept, and partial is set when more
            // were ranked.
            val accepted = ranked.take(10)
            // Rows are loaded once per tool by id and keyed by tool and id, so the final list
            // follows the ranking order in accepted.
            val loaded = accepted.groupBy { it.first }.flatMap { (kind, seeds) ->
                val rows = read(query(kind, filters, seeds.map { it.second }))
                rows.map { (kind to it.getLong("id")) to it }
            }.toMap()
            accepted.mapNotNull { loaded[it.first to it.second] } to (ranked.size > 10)
        } else {
            val rows = read(query(name, args))
            val keywords = args.optJSONArray("keywords")
            val all = if (name in setOf("search_events", "list_items") && keywords != null && keywords.length() > 0)
                run {
                    val query = buildList { for (i in 0 until keywords.length()) add(keywords.getString(i)) }.joinToString(" ")
                    // The keyword terms are joined with spaces to form the embedding query for the
                    // same tool and filters.
                    val semanticIds = semantic(listOf(name), args, query)[name].orEmpty().map { it.first }
                    val merged = Vectors.merge(rows.take(20).map { it.getLong("id") }, semanticIds)
                    val loaded = rows.take(20) + read(query(name, withoutKeywords(args), semanticIds))
                    // lastOrNull picks the semantic reload of an id when that id also appears in
                    // the keyword rows.
                    val found = merged.mapNotNull { id -> loaded.lastOrNull { it.getLong("id") == id } }
                    // The result is truncated when the union of keyword and semantic ids holds
                    // more than were returned.
                    found to ((rows.map { it.getLong("id") } + semanticIds).distinct().size > found.size)
                } else rows.take(40) to (rows.size > 40)
            all
        }
        val array = JSONArray()
        var limited = partial
        for (item in items) {
            val source = AskSource(item.getString("kind"), item.getLong("id"), item.getLong("at"), item.getString("title"), item.getString("quote"))
            // Sources are matched by equality. ref is the existing 1-based position, or the next
            // position for a new source.
            val known = sources.indexOf(source)
            item.put("ref", if (known >= 0) known + 1 else sources.size + 1).put("time", java.time.Instant.ofEpochMilli(source.at).atZone(zone).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
            array.put(item)
            val output = JSONObject().put("results", array).put("truncated", false)
            // The whole output is serialized after each item. Once it passes 6000 characters, the
            // last item is removed and the loop stops, before that item's source is added.
            if (output.toString().length > 6000) { array.remove(array.length() - 1); limited = true; break }
            if (known < 0) sources += source
        }
        return JSONObject().put("results", array).put("truncated", limited)
    }

    companion object {
        /**
         * STRICT resolution with uuuu rejects impossible dates and times instead of adjusting
         * them.
         */
        private val minute = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm").withResolverStyle(ResolverStyle.STRICT)

        /**
         * A 10-character value is a date at midnight, and a 16-character value is a date with a
         * minute. With end set, one day or one minute is added, so "HH:mm" used as a to bound
         * includes that whole minute.
         */
        fun timestamp(value: String, end: Boolean, zone: ZoneId): Long {
            require(value.length == 10 || value.length == 16)
            return (if (value.length == 10)
                LocalDate.parse(value).plusDays(if (end) 1L else 0L).atStartOfDay()
            else LocalDateTime.parse(value, minute).plusMinutes(if (end) 1L else 0L))
                .atZone(zone).toInstant().toEpochMilli()
        }
    }
}
