package app.garvimex.ui.voiceprint

import androidx.compose.runtime.MutableState

import app.garvimex.voiceprint.VoiceprintRepository

// Adds a person under the trimmed name; closes the dialog on success, otherwise shows an error.
internal suspend fun addPersonSave(
    repo: VoiceprintRepository,
    name: MutableState<String>,
    onDismiss: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        val newName = name.value.trim()
        // On failure the dialog stays open and shows the error.
        repo.addPerson(newName).onSuccess { onDismiss() }
            .onFailure { error.value = "没添加成功：名字可能重复，或超过 30 个字" }
    } finally {
        // Runs on success, failure or cancellation, so saving is always cleared.
        saving.value = false
    }
}
