/*
 * Returns a callback that calls retrySegment for the captured id each time it is invoked.
 */
package app.garvimex.ui.transcript

import app.garvimex.transcribe.TranscriptRepository

internal fun retrySegmentAction(repo: TranscriptRepository, id: Long): () -> Unit = {
    repo.retrySegment(id)
}
