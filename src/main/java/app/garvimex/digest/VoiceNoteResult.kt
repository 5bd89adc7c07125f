package app.garvimex.digest

/** 一次语音识别的结果。 */
sealed interface VoiceNoteResult {
    data class Text(val text: String) : VoiceNoteResult

    /** 没录到或没听清。 */
    data object Empty : VoiceNoteResult

    data class Failed(val message: String) : VoiceNoteResult
}
