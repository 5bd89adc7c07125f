package app.garvimex.transcribe

/** The hotword rules shared by the settings and the ASR requests. */
object Hotwords {
    /** A word longer than this is not a name or a term. */
    const val MAX_LENGTH = 20

    /** At most this many of the user's own words are kept. */
    const val MAX_WORDS = 200

    /** Trimmed, non-blank, not over [MAX_LENGTH] characters, first occurrence kept, at most [limit]. */
    fun normalize(words: List<String>, limit: Int = MAX_WORDS): List<String> =
        words.map(String::trim).filter { it.isNotEmpty() && it.length <= MAX_LENGTH }.distinct().take(limit)

    /** The user's words first, then the automatic ones not already among them. */
    fun merge(words: List<String>, automatic: List<String>): List<String> = (words + automatic).distinct()

    /** The hotword list of a Doubao request: normalized, the service's first 100. */
    fun doubao(words: List<String>): List<String> = normalize(words, 100)

    /**
     * The prompt of an OpenAI-compatible transcription: the words as a plain list, which biases the
     * model towards their spelling. Words that would push it past 200 characters are left out; no
     * words give "".
     */
    fun customPrompt(words: List<String>): String {
        val kept = mutableListOf<String>()
        var length = 0
        for (word in normalize(words, Int.MAX_VALUE)) {
            if (length + word.length + 1 > 200) break
            kept += word
            length += word.length + 1
        }
        return if (kept.isEmpty()) "" else kept.joinToString("，") + "。"
    }
}
