/*
 * Plays a sample via SamplePlayer and writes any user-facing message into note: cleared first,
 * then set when the audio file is gone or when playback throws.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.runtime.MutableState

import app.garvimex.voiceprint.VoiceprintRepository
import app.garvimex.voiceprint.VoiceprintSample

import java.util.concurrent.CancellationException

// ── 试听 ────────────────────────────────────────────────────────────

internal suspend fun playSample(
    repo: VoiceprintRepository,
    sample: VoiceprintSample,
    note: MutableState<String?>,
) {
    note.value = null
    try {
        val file = repo.sampleAudio(sample.key)
            ?: run {
                note.value = "这段声音已经不在了"
                return
            }
        SamplePlayer.play(sample.key, file)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        note.value = "没能播放，请稍后再试"
    }
}
