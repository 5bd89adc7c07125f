/*
 * Adapts the configured provider to AsrProvider by pinning one chosen source; each recognize call
 * forwards audio, key and beforeAudio unchanged.
 */
package app.garvimex.transcribe

import kotlin.Unit

private class SelectedAsrProvider(
    private val runner: TranscribeRunner,
    private val selected: TranscribeSource,
) : AsrProvider {
    override suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ) = (runner.provider as ConfiguredAsrProvider).recognize(selected, audio, key, beforeAudio)
}
