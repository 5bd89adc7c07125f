package app.garvimex.voiceprint

/** Similarity thresholds for voiceprint matching. */
object VoiceprintThresholds {
  /** At or above this, a segment is confidently the speaker. */
  const val SURE = 0.65f

  /** At or above this (and below [SURE]), the match is uncertain. */
  const val MAYBE = 0.45f
}
