/*
 * Removes voiceprint features tied to one segment and its transcript lines through the local
 * voiceprint repository.
 */
package app.garvimex

import app.garvimex.data.SegmentEntity
import app.garvimex.data.TranscriptLineEntity
import app.garvimex.voiceprint.LocalVoiceprintRepository

private class RemoveSegmentFeatures(
    private val repository: LocalVoiceprintRepository,
) {
    /**
     * This is not suspending, so the repository call is made directly from the caller.
     */
    operator fun invoke(segment: SegmentEntity, lines: List<TranscriptLineEntity>) =
        repository.removeFeatures(segment, lines)
}
