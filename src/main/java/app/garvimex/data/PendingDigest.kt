package app.garvimex.data

/** Una digestione in sospeso: le sue righe, il testo e i token usati. */
data class PendingDigest(
    val id: String,
    /** Gli id delle righe, uniti a virgola. */
    val lineIds: String,
    val content: String,
    val day: String,
    val promptTokens: Long,
    val completionTokens: Long,
    val thingRevision: Long?,
) {
    /**
     * An empty lineIds throws NumberFormatException, because splitting it yields one empty string.
     */
    fun ids(): List<Long> = lineIds.split(',').map { it.toLong() }
}
