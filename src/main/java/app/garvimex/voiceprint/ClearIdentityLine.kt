/*
 * Removes one segment slot's stored file and sample, updates identity for the given line ids with
 * three nulls and true, then invalidates retained state.
 */
package app.garvimex.voiceprint

import app.garvimex.data.TranscriptLineEntity

internal suspend fun LocalVoiceprintRepository.clearIdentityLine(
        line: TranscriptLineEntity,
        slot: String,
        lineIds: List<Long>
    ) {
        dropFile(line.segmentId, slot)
        dao.removeSample(line.segmentId, slot)
        dao.identity(
            lineIds,
            null,
            null,
            null,
            true
        )
        invalidateRetained()
    }
