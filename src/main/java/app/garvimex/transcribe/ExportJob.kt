/*
 * Export job record: id, title, start time and current state.
 */
package app.garvimex.transcribe

data class ExportJob(
  val id: String,
  val title: String,
  val startedAt: Long,
  val state: ExportJobState
)
