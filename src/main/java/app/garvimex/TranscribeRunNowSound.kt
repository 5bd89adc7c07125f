/*
 * Makes the same immediate transcription run as the rerun action, through the scheduler.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

private class TranscribeRunNowSound(
    private val scheduler: TranscribeScheduler,
) {
    operator fun invoke() = scheduler.runNow()
}
