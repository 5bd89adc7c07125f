package app.garvimex.transcribe

/** One transcribed line of a segment, with its optional speaker attribution and voice-input context. */
data class TranscriptLine(
    val id: Long,
    val startAt: Long,
    val endAt: Long,
    val text: String,
    val speakerTag: String?,
    val speakerName: String? = null,
    val speakerScore: Float? = null,
    val segmentId: Long = 0,
    val voiceInput: VoiceInputMeta? = null,
)
