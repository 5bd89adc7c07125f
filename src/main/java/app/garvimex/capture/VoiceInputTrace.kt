package app.garvimex.capture

/** The last 50 steps of the voice-input service, kept in memory for the diagnostics export. */
object VoiceInputTrace {
    private const val MAX = 50
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(step: String) {
        lines.addLast("${System.currentTimeMillis()} $step")
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized
    fun dump(): String = (listOf("语音输入记录（最近 ${lines.size} 步）") + lines).joinToString("\n")
}
