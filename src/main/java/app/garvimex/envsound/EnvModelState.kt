/*
 * Sealed set of states; Downloading carries a progress value and Failed carries a message.
 */
package app.garvimex.envsound

/** Availability of the sound-classification model. */
sealed interface EnvModelState {
    data object NotDownloaded : EnvModelState
    data class Downloading(val progress: Float) : EnvModelState
    data object Ready : EnvModelState
    data class Failed(val message: String) : EnvModelState
}
