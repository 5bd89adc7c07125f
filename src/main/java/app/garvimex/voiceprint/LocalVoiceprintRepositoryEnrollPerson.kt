/*
 * Stores an enrollment sample with its encoded vector, saves the raw speech under the new row id,
 * then calls invalidateRetained.
 */
package app.garvimex.voiceprint

import app.garvimex.data.VoiceprintSampleEntity

internal suspend fun LocalVoiceprintRepository.enrollPersonLocked(
        personId: Long,
        vector: FloatArray,
        speech: ShortArray
) {
    // A person id of 0 skips the check; any other id must match a stored person or require throws.
    if (personId != 0L) require(dao.people().any { it.id == personId })
    // The duration divides the sample count by 16, so 32,000 samples give 2,000 ms.
    val sample =
            VoiceprintSampleEntity(
                    0L,
                    "enroll",
                    null,
                    null,
                    null,
                    vector = VoiceprintMath.encode(vector),
                    durationMillis = speech.size / 16L,
                    createdAt = now(),
                    personId = personId
            )
    val stored = dao.saveSample(sample)
    // The audio key uses the id returned by saveSample, so the row must be saved first.
    sampleAudioStore.save("local-$stored", speech)
    invalidateRetained()
}
