package app.garvimex.ui.voiceprint

import androidx.compose.runtime.MutableState

import app.garvimex.voiceprint.VoiceprintRepository

// Creates a person under the trimmed name and assigns the line to them.
internal suspend fun assignPersonSave(
    repo: VoiceprintRepository,
    lineId: Long,
    name: MutableState<String>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val newName = name.value.trim()
        // Naming and assigning go through one repository call; on failure the dialog stays open.
        repo.nameAndAssign(lineId, newName).onSuccess { onDismiss() }
            .onFailure { error.value = "没保存成功，再试一次" }
    } finally {
        // Cleared in every outcome, including cancellation.
        saving.value = false
    }
}
