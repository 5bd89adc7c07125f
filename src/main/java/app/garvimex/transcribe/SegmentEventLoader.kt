/*
 * Turns segment ids into export sources. It removes duplicate ids, fetches segments in batches,
 * then runs one event query per segment, bounded by its start and end times.
 */
package app.garvimex.transcribe

import app.garvimex.data.TranscribeDao

internal class SegmentEventLoader(
    private val dao: TranscribeDao,
) : suspend (List<Long>) -> List<ExportSource> {
    override suspend fun invoke(ids: List<Long>): List<ExportSource> =
        ids.distinct()
            // Segments are queried in batches of ids.
            .chunked(SegmentBatchSize)
            .flatMap { dao.exportSegments(it) }
            .map { segment ->
                val span = segment.segment
                ExportSource(
                    row = segment,
                    events = dao.exportEvents(span.id, span.startAt, span.endAt),
                )
            }

    private companion object {
        /**
         * For example, 1,200 distinct ids give three segment queries of 500, 500 and 200 ids.
         */
        const val SegmentBatchSize = 500
    }
}
