/*
 * Wipes all samples, exclusions and recognition results after removing local sample audio, then
 * calls invalidateRetained.
 */
package app.garvimex.voiceprint

suspend fun LocalVoiceprintRepository.reset() {
    // personId 为 0 的本地样本要先删掉其音频
    dao.allSamples().filter { it.personId == 0L }.forEach {
        sampleAudioStore.delete("local-${it.id}")
    }
    dao.clearSamples()
    dao.clearExclusions()
    dao.clearResults()
    invalidateRetained()
}
