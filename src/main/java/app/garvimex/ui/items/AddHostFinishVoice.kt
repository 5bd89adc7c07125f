/*
 * Ends a held voice capture once the start job settles: a cancel or a non-text result resets the
 * phase to Idle, while recognized text goes to a draft.
 */
package app.garvimex.ui.items

import android.content.Context

import androidx.compose.runtime.MutableState

import app.garvimex.digest.TodoVoiceInput
import app.garvimex.digest.VoiceNoteResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun finishVoice(
    cancel: Boolean,
    voice: TodoVoiceInput,
    startJob: MutableState<Job?>,
    phase: MutableState<Phase>,
    scope: CoroutineScope,
    process: suspend (String, Boolean) -> Unit,
    context: Context,
) {
    // Joining first lets any phase change made by the start job land before the Listening check.
    startJob.value?.join()
    if (phase.value != Phase.Listening) return
    if (cancel) { voice.cancel(); phase.value = Phase.Idle; return }
    phase.value = Phase.Recognizing
    when (val r = voice.finish()) {
        is VoiceNoteResult.Text ->
            showDraft(scope, phase, process, r.text, true)
        VoiceNoteResult.Empty -> { phase.value = Phase.Idle; showToast(context, "\u6ca1\u542c\u6e05\uff0c\u518d\u8bf4\u4e00\u6b21") }
        is VoiceNoteResult.Failed -> { phase.value = Phase.Idle; showToast(context, r.message) }
    }
}
