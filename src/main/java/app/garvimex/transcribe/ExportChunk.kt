/*
 * Export stream items: PCM bytes by id, a bad id, or a progress fraction.
 */
package app.garvimex.transcribe

internal sealed interface ExportChunk {
  data class Pcm(val id: Long, val bytes: ByteArray) : ExportChunk
  data class Bad(val id: Long) : ExportChunk
  data class Progress(val fraction: Float) : ExportChunk
}
