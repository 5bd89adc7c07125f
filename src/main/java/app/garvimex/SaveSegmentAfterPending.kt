/*
 * Reads the pending milliseconds from the transcribe accessor, then hands that value to the
 * scheduler's segmentSaved.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

suspend fun saveSegmentAfterPending(scheduler: TranscribeScheduler, app: GarvimexApp) {
    val pending = app.database.transcribe().pendingMillis()
    scheduler.segmentSaved(pending)
}
