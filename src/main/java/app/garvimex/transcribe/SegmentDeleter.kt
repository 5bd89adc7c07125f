/*
 * Suspending contract to delete segments by id, returning an Int.
 */
package app.garvimex.transcribe

interface SegmentDeleter {
    suspend fun deleteSegments(segmentIds: List<Long>): Int
}
