/*
 * Asks the repository to clear stored sample audio, sets the note to a success or failure message,
 * then turns the clearing flag off.
 */
package app.garvimex.ui.voiceprint

import androidx.compose.runtime.MutableState
import app.garvimex.voiceprint.VoiceprintRepository

// the note's flag marks a failure message
private suspend fun clearSampleAudio(
    repo: VoiceprintRepository,
    note: MutableState<Pair<String, Boolean>?>,
    clearing: MutableState<Boolean>,
) {
    val result = repo.clearSampleAudio()
    note.value =
        if (result.isSuccess) "已清除，仍能照常认人" to false
        else "没清除成功，请稍后再试" to true
    clearing.value = false
}
