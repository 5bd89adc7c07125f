/*
 * Defines a suspending recognizer that turns an AsrAudio and a key into an AsrResult.
 */
package app.garvimex.transcribe

interface AsrProvider {
    suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult
}
