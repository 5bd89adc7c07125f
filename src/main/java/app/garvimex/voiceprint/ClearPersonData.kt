/*
 * Deletes each sample's audio while its ids can still be listed, then the person's results,
 * samples and person row, then invalidates retained state.
 */
package app.garvimex.voiceprint

internal suspend fun LocalVoiceprintRepository.clearPersonData(personId: Long) {
        dao.allSamples().filter { sample -> sample.personId == personId }.forEach { sample ->
            sampleAudioStore.delete("local-${sample.id}")
        }
        dao.clearPersonResults(personId)
        dao.clearPersonSamples(personId)
        dao.deletePerson(personId)
        invalidateRetained()
    }
