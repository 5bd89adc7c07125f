/*
 * Export job states: running with a progress fraction, done with output files, failed with a
 * message, or cancelled.
 */
package app.garvimex.transcribe

import java.io.File

sealed interface ExportJobState {
    data class Running(val fraction: Float) : ExportJobState
    data class Done(val files: List<File>) : ExportJobState
    data class Failed(val message: String) : ExportJobState
    data object Cancelled : ExportJobState
}
