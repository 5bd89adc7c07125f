package app.garvimex.ui.markdown

/**
 * Bounded LRU cache of parsed Markdown documents, keyed by the raw body
 * string and capped by entry count and total cached characters.  Public
 * operations are synchronized.
 */
object MarkdownCache {
    private const val MAX_ENTRIES = 48
    private const val MAX_TOTAL_CHARS = 400_000

    /**
     * Access order: a lookup moves its entry to the end, so iteration begins at the least recently
     * used entry.
     */
    private val docs = LinkedHashMap<String, MdDoc>(16, 0.75f, true)
    private var totalChars = 0

    /** Returns the parsed document, parsing + inserting on a miss. */
    @Synchronized
    fun doc(text: String): MdDoc {
        val hit = docs[text]
        if (hit != null) {
            hitCount++
            return hit
        }
        missCount++
        val parsed = MarkdownParser.parse(text)
        docs[text] = parsed
        // Only key length is counted toward the cap.
        totalChars += text.length
        trim()
        return parsed
    }

    private fun trim() {
        val it = docs.entries.iterator()
        // Evicts the oldest entries until both caps hold. A body longer than MAX_TOTAL_CHARS
        // evicts everything, itself included, and is returned uncached.
        while ((docs.size > MAX_ENTRIES || totalChars > MAX_TOTAL_CHARS) && it.hasNext()) {
            totalChars -= it.next().key.length
            it.remove()
        }
    }

    @Synchronized
    fun clear() { docs.clear(); totalChars = 0; hitCount = 0; missCount = 0 }

    // ---- hit/miss counters reported by stats() ----
    private var hitCount = 0
    private var missCount = 0

    @Synchronized
    fun stats(): Stats = Stats(docs.size, totalChars, hitCount, missCount)

    data class Stats(val size: Int, val chars: Int, val hits: Int, val misses: Int)
}
