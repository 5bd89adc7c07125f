package app.garvimex.voiceprint

/** Observable voiceprint build progress. */
data class VoiceprintState(
  val samples: Int,
  val seconds: Int,
  val ready: Boolean,
  val processedSegments: Int,
  val pendingSegments: Int,
  val lastError: String?,
)
