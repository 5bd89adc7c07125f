/*
 * Runs the digest immediately, then cleans up voiceprint audio, in that order.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

suspend fun cleanupAfterDigest(scheduler: TranscribeScheduler, app: GarvimexApp) {
    scheduler.runDigestNow()
    app.voiceprintRepository.cleanupAudio()
}
