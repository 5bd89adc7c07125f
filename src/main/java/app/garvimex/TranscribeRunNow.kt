/*
 * Binds the scheduler's runNow as a callback with no arguments and no result.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

fun transcribeRunNow(scheduler: TranscribeScheduler): () -> Unit = scheduler::runNow
