/*
 * Stores a local transcription failure in a Bundle as a phase, an exception class name and a
 * missing-audio flag. It later turns that Bundle back into an AsrException and a diagnostic
 * string.
 */
package app.garvimex.transcribe.local

import android.os.Bundle
import app.garvimex.transcribe.AsrError
import app.garvimex.transcribe.AsrException

internal object LocalAsrFailure {
    private const val ExtraPhase = "phase"
    private const val ExtraExceptionClass = "exceptionClass"
    private const val ExtraMissingAudio = "missingAudio"

    fun write(data: Bundle, phase: String, error: Throwable) {
        data.putString(ExtraPhase, phase)
        data.putString(ExtraExceptionClass, error::class.java.name)
        // The flag is true only for a MissingLocalAudioException raised in the audio phase.
        data.putBoolean(
            ExtraMissingAudio,
            phase == "audio" && error is MissingLocalAudioException,
        )
    }

    fun exception(data: Bundle): AsrException {
        // A phase that is absent or unrecognised maps to LocalEngine.
        val error = when (data.getString(ExtraPhase)) {
            "audio" -> AsrError.Audio
            "speakers" -> AsrError.Speakers
            else -> AsrError.LocalEngine
        }
        // The fixed missing-file message is used only for Audio errors that carry the flag; every
        // other case uses error.human.
        val message = if (
            error == AsrError.Audio &&
            data.getBoolean(ExtraMissingAudio)
        ) "录音文件已不存在" else error.human
        return AsrException(error, detail = message)
    }

    fun diagnostic(data: Bundle): String {
        // Both values are whitelisted, so the diagnostic line can only hold a known phase and a
        // class name of 1 to 160 identifier characters.
        val phase = data.getString(ExtraPhase)
            ?.takeIf { it in setOf("audio", "speakers", "asr") }
            ?: "asr"
        val className = data.getString(ExtraExceptionClass)
            ?.takeIf { it.matches(Regex("[A-Za-z0-9_.$]{1,160}")) }
            ?: "Unknown"
        return "\u672c\u673a\u8f6c\u5199 phase=$phase errorType=${exception(data).type.name} " +
            "exceptionClass=$className"
    }
}
