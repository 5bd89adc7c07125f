package app.garvimex.ask

/**
 * The turn's `[^N]` markers, checked against the snippets the model was given.
 */
object AskCitations {
    private val marker = Regex("""\[\^(\d+)\]""")

    data class Parsed(
        /** The reply with the kept markers renumbered to the kept order, so 1,2 are contiguous, and every invalid marker removed. */
        val text: String,
        /** The snippets kept, in rendered order. Index + 1 is what the marker on screen means. */
        val sources: List<AskSource>,
        /** Whether any marker pointed at a source that was never given. */
        val invalid: Boolean,
    )

    /**
     * Resolve the reply's markers (1-based) against [available] — the snippets the model had. A source cited more than once keeps a single number.
     */
    fun parse(text: String, available: List<AskSource>): Parsed {
        val keptSources = mutableListOf<AskSource>()
        var invalid = false
        // With three available snippets, "a[^3] b[^1] c[^3] d[^9]" becomes "a[^1] b[^2] c[^1] d",
        // with sources [third, first] and invalid true.
        val rewritten = marker.replace(text) { match ->
            val n = match.groupValues[1].toIntOrNull()
            // [^0] and digit runs too large for Int both find no source and count as invalid.
            val source = n?.let { available.getOrNull(it - 1) }
            if (source == null) {
                invalid = true
                "" // a dangling marker renders as nothing, not as "[^17]"
            } else {
                // Sources are matched with equals, so equal snippets share one number.
                val pos = keptSources.indexOf(source).let { existing -> if (existing >= 0) existing else { keptSources += source; keptSources.lastIndex } }
                "[^${pos + 1}]"
            }
        }
        return Parsed(rewritten, keptSources, invalid)
    }

    /** The text with every citation marker removed. */
    fun withoutMarkers(text: String): String = text.replace(marker, "")

    /* The cited snippets as a JSON array. */
    fun encode(sources: List<AskSource>): String =
        org.json.JSONArray(sources.map {
            org.json.JSONObject().put("kind", it.kind).put("id", it.id).put("at", it.at).put("title", it.title).put("quote", it.quote)
        }).toString()

    /** Empty or malformed JSON decodes to nothing. */
    fun decode(json: String): List<AskSource> = runCatching {
        // One missing key or wrong type in any entry drops the whole list, not just that entry.
        org.json.JSONArray(json).let { a -> (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
            AskSource(o.getString("kind"), o.getLong("id"), o.getLong("at"), o.getString("title"), o.getString("quote"))
        } } }
    }.getOrElse { emptyList() }
}
