package app.garvimex.ui.transcript

import app.garvimex.transcribe.AndroidTranscribeSettings

/** Toggles the custom prompt setting. */
internal fun customPromptToggleAction(settings: AndroidTranscribeSettings): (Boolean) -> Unit =
    settings::setCustomPrompt
