/*
 * Holds one audio segment's time span, skip verdict, environment tags, special sounds and
 * user-feedback flags.
 */
package app.garvimex.envsound

data class SegmentSound(
    val segmentId: Long,
    val startAt: Long,
    val endAt: Long,
    val verdict: SegmentVerdict,
    val reason: String?,
    val tags: Set<EnvTag>,
    val sounds: Set<SpecialSound>,
    val restored: Boolean = false,
    val reportedWrong: Boolean = false,
    val audioAvailable: Boolean,
)
