/*
 * Describes one segment file with its time range, source id and size in bytes.
 */
package app.garvimex.capture

import java.io.File

data class SegmentInfo(
    val id: Long,
    val startAt: Long,
    val endAt: Long,
    val sourceId: String,
    val file: File,
    val sizeBytes: Long,
)
