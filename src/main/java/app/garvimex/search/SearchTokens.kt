/*
 * Turns text into search tokens. Each run of Han characters becomes overlapping two-character
 * pieces, and a lone Han character stays as it is. Each ASCII letter-or-digit run becomes one
 * lowercase word, and any other character only separates tokens. match builds a query from these
 * tokens, and sql rebuilds the same tokens inside SQLite, so stored text and queries split alike.
 */
package app.garvimex.search

object SearchTokens {
    fun split(text: String): List<String> = buildList {
        var index = 0
        while (index < text.length) {
            if (text[index].isHan()) {
                // takeWhile is never empty here because the character at index is Han, so last() +
                // 1 is the exclusive end of the run. For example, a run of four Han characters
                // yields three pairs: 1-2, 2-3 and 3-4.
                val end = generateSequence(index) { it + 1 }.takeWhile { it < text.length && text[it].isHan() }.last() + 1
                val run = text.substring(index, end)
                addAll(if (run.length == 1) listOf(run) else run.windowed(2))
                index = end
            } else if (text[index] in 'a'..'z' || text[index] in 'A'..'Z' || text[index] in '0'..'9') {
                val end = generateSequence(index) { it + 1 }.takeWhile { it < text.length && (text[it] in 'a'..'z' || text[it] in 'A'..'Z' || text[it] in '0'..'9') }.last() + 1
                add(text.substring(index, end).lowercase())
                index = end
            } else index++
        }
    }

    /**
     * Each input phrase ANDs its quoted tokens, and the phrases are ORed together. For example,
     * ["Ab cd", "!!"] gives ("ab" AND "cd"), because the second phrase yields no tokens and is
     * dropped. Empty input gives an empty string.
     */
    fun match(words: List<String>): String = words.map(::split).filter(List<String>::isNotEmpty)
        .joinToString(" OR ") { it.joinToString(" AND ", "(", ")") { token -> "\"$token\"" } }

    /**
     * These decimal ranges equal isHan's hexadecimal ranges, 0x3400–0x4DBF, 0x4E00–0x9FFF and
     * 0xF900–0xFAFF.
     */
    private fun sqlHan(value: String) = "(unicode($value) BETWEEN 13312 AND 19903 OR unicode($value) BETWEEN 19968 AND 40959 OR unicode($value) BETWEEN 63744 AND 64255)"

    // SQL counterpart of split: yields the same tokens for a column expression, space separated.
    fun sql(value: String) = """(WITH RECURSIVE scan(s,i,word,token) AS (
            SELECT lower($value),0,'','' UNION ALL
            SELECT s,i+1,CASE WHEN substr(s,i+1,1) GLOB '[a-z0-9]' THEN word||substr(s,i+1,1) ELSE '' END,
              CASE WHEN substr(s,i,1) GLOB '[a-z0-9]' AND substr(s,i+1,1) NOT GLOB '[a-z0-9]' THEN word
                   WHEN ${sqlHan("substr(s,i,1)")} AND ${sqlHan("substr(s,i+1,1)")} THEN substr(s,i,1)||substr(s,i+1,1)
                   WHEN ${sqlHan("substr(s,i,1)")} AND NOT coalesce(${sqlHan("substr(s,i-1,1)")},0) AND NOT coalesce(${sqlHan("substr(s,i+1,1)")},0) THEN substr(s,i,1)
                   ELSE '' END FROM scan WHERE i<=length(s))
            SELECT coalesce(group_concat(token,' '),'') FROM scan WHERE token!='')"""

    /**
     * Keep these ranges in step with sqlHan, or the Kotlin and SQL tokens will diverge.
     */
    private fun Char.isHan() = this in '\u3400'..'\u4DBF' || this in '\u4E00'..'\u9FFF' || this in '\uF900'..'\uFAFF'
}
