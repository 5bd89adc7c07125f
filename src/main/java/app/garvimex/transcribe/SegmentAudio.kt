/*
 * Data holder tying a segment id to a File and startAt/endAt values.
 */
package app.garvimex.transcribe

import java.io.File

data class SegmentAudio(
    val segmentId: Long,
    val file: File,
    val startAt: Long,
    val endAt: Long
)
