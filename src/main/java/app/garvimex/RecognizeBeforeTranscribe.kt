/*
 * Asks the voiceprint repository whether the speaker is recognized before transcription runs.
 */
package app.garvimex

import app.garvimex.voiceprint.LocalVoiceprintRepository

private class RecognizeBeforeTranscribe(
    private val repository: LocalVoiceprintRepository,
) {
    /**
     * Null samples are forwarded as they are.
     */
    suspend operator fun invoke(samples: ShortArray?): Boolean =
        repository.recognizesMeBeforeTranscribe(samples)
}
