/*
 * Handles one speaker group in a segment by deleting its file and sample, recording an exclusion
 * and updating identity on the group's lines.
 */
package app.garvimex.voiceprint

import app.garvimex.data.TranscriptLineEntity
import app.garvimex.data.VoiceprintExclusionEntity

internal suspend fun LocalVoiceprintRepository.markNotMeLocked(
        line: TranscriptLineEntity,
        key: String
) {
    dropFile(line.segmentId, key)
    dao.removeSample(line.segmentId, key)
    dao.exclude(
            VoiceprintExclusionEntity(
                    segmentId = line.segmentId,
                    groupKey = key,
                    createdAt = now()
            )
    )
    dao.identity(
            dao.lines(line.segmentId).filter { VoiceprintAudio.groupKey(it) == key }.map { it.id },
            null,
            null,
            null,
            true
    )
    invalidateRetained()
}
