/*
 * Export counts, duration, byte size and estimated time remaining.
 */
package app.garvimex.transcribe

data class ExportEstimate(
  val audioSegments: Int,
  val textOnly: Int,
  val expired: Int,
  val mediaSkipped: Int,
  val durationMillis: Long,
  val bytes: Long,
  val etaMillis: Long = 0L,
)
