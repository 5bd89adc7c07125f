package app.garvimex.capture

/**
 * Tells whether a microphone transcript line is the same speech as a recorded voice input, so it
 * is not stored twice. The line must start at most 180 s before and 10 s after the voice input,
 * must not belong to another known speaker, and must say nearly the same words.
 */
object VoiceInputDedup {
    private const val BEFORE_MS = 180_000L
    private const val AFTER_MS = 10_000L
    private const val SIMILAR = 0.6

    fun heardByMic(
        voiceStartAt: Long,
        voiceText: String,
        lineStartAt: Long,
        lineText: String,
        speakerName: String?,
    ): Boolean {
        if (lineStartAt < voiceStartAt - BEFORE_MS || lineStartAt > voiceStartAt + AFTER_MS) return false
        if (speakerName != null && speakerName != "我") return false
        val voice = normalize(voiceText)
        val line = normalize(lineText)
        if (voice.isEmpty() || line.isEmpty()) return false
        if (line in voice || voice in line) return true
        return dice(bigrams(voice), bigrams(line)) >= SIMILAR
    }

    /** Letters and digits only, lower case: punctuation and spacing differ between the two. */
    private fun normalize(text: String) = text.filter { it.isLetterOrDigit() }.lowercase()

    private fun bigrams(text: String): List<String> =
        if (text.length < 2) listOf(text) else text.windowed(2)

    private fun dice(a: List<String>, b: List<String>): Double {
        val left = a.groupingBy { it }.eachCount().toMutableMap()
        var shared = 0
        for (gram in b) {
            val count = left[gram] ?: 0
            if (count > 0) {
                shared++
                left[gram] = count - 1
            }
        }
        return 2.0 * shared / (a.size + b.size)
    }
}
