package app.garvimex.voiceprint

/**
 * Thread count for voiceprint models: half the available processors, kept
 * between 1 and 4.
 */
object VoiceprintThreads {
  /**
   * With 8 processors this gives 4, and with 1 processor it gives 1 instead of 0.
   */
  val count: Int = (Runtime.getRuntime().availableProcessors() / 2).coerceIn(1, 4)
}
