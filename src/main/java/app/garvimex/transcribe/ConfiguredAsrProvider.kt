/*
 * Sends each recognition call to one of three providers, picked by the transcription source. All
 * three are built once at construction and share the same hotwords supplier. The public override
 * reads settings.source on every call, so a changed setting applies to the next recognition.
 */
package app.garvimex.transcribe

import android.content.Context
import app.garvimex.transcribe.local.LocalAsrProvider

class ConfiguredAsrProvider(
    context: Context,
    private val settings: AndroidTranscribeSettings,
    private val hotwords: () -> List<String> = { emptyList() },
) : AsrProvider {
    private val doubao = DoubaoAsrProvider(AsrAudioReader(context.cacheDir), hotwords = hotwords)
    private val local = LocalAsrProvider(context, settings, hotwords)
    private val custom = CustomAsrProvider(settings, hotwords)

    override suspend fun recognize(
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult = recognize(settings.source.value, audio, key, beforeAudio)

    // Lets a caller name the source directly instead of using the current setting.
    internal suspend fun recognize(
        source: TranscribeSource,
        audio: AsrAudio,
        key: String,
        beforeAudio: suspend () -> Unit,
    ): AsrResult = when (source) {
        TranscribeSource.Doubao -> doubao.recognize(audio, key, beforeAudio)
        TranscribeSource.Local -> local.recognize(audio, key, beforeAudio)
        TranscribeSource.Custom -> custom.recognize(audio, key, beforeAudio)
    }
}
