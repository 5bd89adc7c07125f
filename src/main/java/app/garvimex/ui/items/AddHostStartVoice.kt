/*
 * Starts the recognizer and, on refusal, resets the phase to Idle with a toast, so finishVoice
 * then returns early.
 */
package app.garvimex.ui.items

import android.content.Context

import androidx.compose.runtime.MutableState

import app.garvimex.digest.TodoVoiceInput

internal suspend fun startVoice(
    voice: TodoVoiceInput,
    phase: MutableState<Phase>,
    context: Context,
) {
    if (!voice.start()) {
        phase.value = Phase.Idle
        showToast(context, "\u9ea6\u514b\u98ce\u6682\u65f6\u7528\u4e0d\u4e86\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
    }
}
