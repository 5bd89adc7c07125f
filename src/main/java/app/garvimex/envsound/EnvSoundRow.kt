/*
 * Holds one immutable record of a segment's time span, path, verdict, optional reason and flags.
 */
package app.garvimex.envsound

/**
 * The last three fields default to false, false and zero, so callers may leave them out.
 */
data class EnvSoundRow(
    val segmentId: Long,
    val startAt: Long,
    val endAt: Long,
    val path: String,
    val verdict: String,
    val reason: String?,
    val tags: String,
    val sounds: String,
    val scores: String,
    val skipped: Boolean,
    val markMedia: Boolean,
    val restored: Boolean = false,
    val reportedWrong: Boolean = false,
    val elapsedMs: Long = 0,
)
