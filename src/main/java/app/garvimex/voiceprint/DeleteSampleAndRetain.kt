/*
 * Deletes a sample row and its audio, records a timestamped exclusion for unassigned samples tied
 * to a segment slot, then invalidates retained state.
 */
package app.garvimex.voiceprint

import app.garvimex.data.VoiceprintExclusionEntity

internal suspend fun LocalVoiceprintRepository.deleteSampleAndRetain(sampleId: Long) {
        // A missing sample id returns with no side effects.
        val sample = dao.sample(sampleId) ?: return
        dao.deleteSample(sampleId)
        sampleAudioStore.delete("local-$sampleId")
        val segment = sample.segmentId
        val slot = sample.groupKey
        // A sample with person id 0 and both keys set gets an exclusion.
        if (segment != null && slot != null && sample.personId == 0L) {
            dao.exclude(
                VoiceprintExclusionEntity(
                    segment,
                    slot,
                    now()
                )
            )
        }
        invalidateRetained()
    }
