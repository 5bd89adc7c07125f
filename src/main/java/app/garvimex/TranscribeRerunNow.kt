/*
 * Triggers an immediate transcription run through the transcription scheduler.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

private class TranscribeRerunNow(
    private val scheduler: TranscribeScheduler,
) {
    operator fun invoke() = scheduler.runNow()
}
