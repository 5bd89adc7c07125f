/*
 * Wraps the voiceprint repository's audio cleanup as one suspending callable action.
 */
package app.garvimex

private class CleanupAudioAction(
    private val app: GarvimexApp,
) {
    suspend operator fun invoke() {
        app.voiceprintRepository.cleanupAudio()
    }
}
