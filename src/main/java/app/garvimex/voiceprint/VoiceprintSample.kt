package app.garvimex.voiceprint

/** One voice sample of the voiceprint. */
data class VoiceprintSample(
  val key: String,
  val origin: SampleOrigin,
  val lineId: Long?,
  val text: String?,
  val at: Long,
  val millis: Long,
  val state: SampleState,
  val note: String? = null,
  val playable: Boolean = false,
)
