/*
 * Returns a callback that calls transcribeAnyway for the captured id only when it is invoked.
 */
package app.garvimex.ui.transcript

import app.garvimex.transcribe.TranscriptRepository

internal fun transcribeAnywayAction(repo: TranscriptRepository, id: Long): () -> Unit = {
    repo.transcribeAnyway(id)
}
