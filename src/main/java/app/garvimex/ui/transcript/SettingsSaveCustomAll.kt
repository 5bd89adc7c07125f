package app.garvimex.ui.transcript

import app.garvimex.transcribe.AndroidTranscribeSettings

/** Saves the custom endpoint fields, leaving the endpoint mode at its default. */
internal fun saveCustomAction(settings: AndroidTranscribeSettings): (String, String, String) -> Unit =
    settings::saveCustomAll
