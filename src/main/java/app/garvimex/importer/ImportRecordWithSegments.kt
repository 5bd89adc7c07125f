/*
 * Pairs a stored import row with its segment rows and builds an ImportRecord from them, parsing
 * the stored kind and status names back into enum values.
 */
package app.garvimex.importer

import app.garvimex.data.SegmentEntity

data class ImportRecordWithSegments(
    val row: ImportRecordRow,
    val segments: List<SegmentEntity>,
) {
    fun record(): ImportRecord = ImportRecord(
        id = row.id,
        fileName = row.fileName,
        kind = ImportKind.valueOf(row.kind),
        startAt = row.startAt,
        endAt = row.endAt,
        status = ImportRecordStatus.valueOf(row.status),
        error = row.error,
        cardId = row.cardId,
        segmentIds = segments.sortedWith(compareBy({ it.startAt }, { it.importChannel }, { it.id })).map { it.id },
        byChannel = row.byChannel,
    )
}
