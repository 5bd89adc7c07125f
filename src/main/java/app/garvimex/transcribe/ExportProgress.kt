/*
 * Export progress: a working fraction, output files on completion, or a failure message.
 */
package app.garvimex.transcribe

import java.io.File

sealed interface ExportProgress {
    data class Working(val fraction: Float) : ExportProgress
    data class Done(val files: List<File>) : ExportProgress
    data class Failed(val message: String) : ExportProgress
}
