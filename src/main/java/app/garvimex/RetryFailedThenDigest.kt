/*
 * Calls retryFailed on the database's transcribe accessor first, then starts the digest
 * immediately.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

suspend fun retryFailedThenDigest(app: GarvimexApp, scheduler: TranscribeScheduler) {
    app.database.transcribe().retryFailed()
    scheduler.runDigestNow()
}
