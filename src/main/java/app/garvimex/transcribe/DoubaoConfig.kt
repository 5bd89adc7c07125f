/*
 * Holds connection settings and derives a timeout for each chunk.
 */
package app.garvimex.transcribe

data class DoubaoConfig(
    val url: String = "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel_nostream",
    val resourceId: String = "volc.seedasr.sauc.duration",
    /** 整体覆盖；null 时随分块时长扩展。 */
    val timeoutMillis: Long? = null,
    val paceMillis: Long = 0,
    val incrementalResults: Boolean = true,
) {
    /**
     * Without an override the timeout is 1.5× duration plus 30 s, floored at 90 s; 120 000 ms
     * gives 210 000 ms.
     */
    fun timeoutFor(durationMillis: Long): Long =
        timeoutMillis ?: maxOf(90_000, durationMillis.coerceAtLeast(0) * 3 / 2 + 30_000)
}
