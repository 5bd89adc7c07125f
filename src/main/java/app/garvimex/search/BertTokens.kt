/*
 * Turns text into a LongArray of vocabulary ids in two passes. First it splits the text into
 * words, breaking on whitespace and emitting each CJK or punctuation code point as its own piece.
 * Then it maps each piece to ids by greedy subword matching and wraps the result in [CLS] and
 * [SEP].
 */
package app.garvimex.search

// WordPiece tokenizer producing BERT input ids: [CLS] pieces... [SEP], capped at 512 ids.
class BertTokens(vocabulary: List<String>) {
    /**
     * Each token maps to its position in the list; if a token repeats, the later position wins.
     */
    private val vocab = vocabulary.withIndex().associate { it.value to it.index.toLong() }
    fun encode(text: String): LongArray {
        val pieces = mutableListOf<String>()
        val word = StringBuilder()
        fun flush() { if (word.isNotEmpty()) pieces += word.toString(); word.clear() }
        text.codePoints().forEach {
            // CJK ideographs and punctuation become single-character pieces
            val cjk = it in 0x4E00..0x9FFF || it in 0x3400..0x4DBF || it in 0x20000..0x2A6DF || it in 0x2A700..0x2B73F || it in 0x2B740..0x2B81F || it in 0x2B820..0x2CEAF || it in 0xF900..0xFAFF || it in 0x2F800..0x2FA1F
            val punct = it in 33..47 || it in 58..64 || it in 91..96 || it in 123..126 || Character.getType(it) in setOf(20,21,22,23,24,29,30)
            when {
                it == 0 || it == 65533 -> Unit
                Character.isWhitespace(it) || Character.getType(it) == 12 -> flush()
                Character.getType(it) == 15 || Character.getType(it) == 16 -> Unit
                cjk || punct -> { flush(); pieces += String(Character.toChars(it)) }
                else -> word.appendCodePoint(it)
            }
        }
        flush()
        val out = mutableListOf(vocab.getValue("[CLS]"))
        for (piece in pieces) {
            val ids = mutableListOf<Long>()
            // A piece longer than 100 code points becomes a single [UNK] without any matching.
            if (piece.codePointCount(0, piece.length) > 100) ids += vocab.getValue("[UNK]")
            else {
                // greedy longest-match-first over the vocabulary
                var start = 0
                outer@ while (start < piece.length) {
                    var end = piece.length; var found: Long? = null
                    while (start < end) {
                        // Pieces after the first part of a word are looked up with the ## prefix,
                        // so "playing" could yield play and then ##ing.
                        found = vocab[(if (start == 0) "" else "##") + piece.substring(start, end)]
                        if (found != null) break
                        // Shrinks the candidate by one code point, so surrogate pairs are never
                        // split.
                        end = piece.offsetByCodePoints(end, -1)
                    }
                    // If any remainder finds no match, the whole piece becomes a single [UNK].
                    if (found == null) { ids.clear(); ids += vocab.getValue("[UNK]"); break@outer }
                    ids += found; start = end
                }
            }
            // Keeps at most 511 ids so that [SEP] brings the total to 512; with 509 ids so far and
            // a four-id piece, two ids are kept and the loop stops.
            out += ids.take(511 - out.size)
            if (out.size >= 511) break
        }
        out += vocab.getValue("[SEP]")
        return out.toLongArray()
    }
}
