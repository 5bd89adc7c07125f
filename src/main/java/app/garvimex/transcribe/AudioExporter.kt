/*
 * Estimates an export request, streams its progress, and exposes a cleanup step.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.flow.Flow

interface AudioExporter {
    suspend fun estimate(request: ExportRequest): ExportEstimate
    fun export(request: ExportRequest): Flow<ExportProgress>
    fun cleanup()
}
