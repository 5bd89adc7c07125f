/*
 * Stateless rules deciding record deletion, retry timing and which identifiers may be logged.
 */
package app.garvimex.transcribe

object TranscribePolicy {
    const val RETENTION_MILLIS = 86_400_000L // one day
    // Errors that end the current round instead of being retried within it.
    val ROUND_STOPPERS = setOf(
        AsrError.Speakers,
        AsrError.Network,
        AsrError.Server,
        AsrError.ModelMissing,
        AsrError.LocalEngine,
    )

    /**
     * Needs a listed final status and at least one full day since completion; a completedAt later
     * than now never qualifies.
     */
    fun canDelete(status: String, completedAt: Long?, now: Long): Boolean =
        status in setOf("Done", "Empty", "SkippedPlayback", "Abandoned", "Quiet") &&
            completedAt != null && now >= completedAt && now - completedAt >= RETENTION_MILLIS

    /**
     * Delay doubles from one minute: attempts 1 waits 60 s and 4 waits 8 min, 0 or less also waits
     * 60 s, and 5 or more return null.
     */
    fun retryAt(type: AsrError, attempts: Int, now: Long): Long? =
        if (type.retryable && attempts < 5) now + (60_000L shl (attempts - 1).coerceIn(0, 4)) else null

    /**
     * Key a-b rejects any value containing a-b, a or b.
     */
    fun safeLogId(value: String?, key: String): String? = value?.takeIf {
        Regex("[A-Za-z0-9_-]{1,128}").matches(it) &&
            (listOf(key) + key.split('-')).filter(String::isNotEmpty).none { secret ->
                it.contains(secret, ignoreCase = true)
            }
    }
}
