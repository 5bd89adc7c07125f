/*
 * Data holder for one segment's transcript: time range, status, lines, optional error and an audio
 * flag.
 */
package app.garvimex.transcribe

data class SegmentTranscript(
    val segmentId: Long,
    val startAt: Long,
    val endAt: Long,
    val status: TranscriptStatus,
    val lines: List<TranscriptLine>,
    val error: String? = null,
    val audioAvailable: Boolean
)
