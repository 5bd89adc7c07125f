package app.garvimex.ui.transcript

import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.RemoteModels

/** Model listing for the custom endpoint, bound to the settings store. */
internal fun fetchModelsAction(settings: AndroidTranscribeSettings): suspend (String, String) -> RemoteModels =
    settings::fetchModels
