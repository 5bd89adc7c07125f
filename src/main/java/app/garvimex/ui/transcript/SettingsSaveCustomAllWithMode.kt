package app.garvimex.ui.transcript

import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.CustomEndpointMode

/** Saves the custom endpoint fields together with the chosen endpoint mode. */
internal fun saveCustomWithModeAction(
    settings: AndroidTranscribeSettings,
): (String, String, String, CustomEndpointMode) -> Unit =
    settings::saveCustomAll
