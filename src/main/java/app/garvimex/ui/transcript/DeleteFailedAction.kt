/*
 * Returns a callback that calls deleteFailed for the captured id; nothing runs until it is
 * invoked.
 */
package app.garvimex.ui.transcript

import app.garvimex.transcribe.TranscriptRepository

internal fun deleteFailedAction(repo: TranscriptRepository, id: Long): () -> Unit = {
    repo.deleteFailed(id)
}
