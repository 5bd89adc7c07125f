/*
 * Fetches diagnostics text from the transcript repository, and a null result passes through
 * unchanged.
 */
package app.garvimex

import app.garvimex.transcribe.RoomTranscriptRepository

private class DiagnosticsLoad(
    private val repository: RoomTranscriptRepository,
) {
    suspend operator fun invoke(): String? = repository.diagnostics()
}
