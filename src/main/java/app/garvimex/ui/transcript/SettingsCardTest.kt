package app.garvimex.ui.transcript

import androidx.compose.runtime.MutableState

import app.garvimex.transcribe.TranscribeSettings

/** Runs the settings connection test, stores its outcome and clears the testing flag. */
internal suspend fun runSettingsTest(
    settings: TranscribeSettings,
    testResult: MutableState<Result<String>>,
    testing: MutableState<Boolean>,
) {
    // Both a failed test result, via getOrThrow, and an exception thrown by test itself become a
    // failure here.
    testResult.value = runCatching { settings.test().getOrThrow() }
    testing.value = false
}
