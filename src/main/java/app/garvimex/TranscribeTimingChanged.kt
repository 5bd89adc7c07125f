/*
 * Binds the scheduler's timingChanged as a no-argument callback that notifies the scheduler.
 */
package app.garvimex

import app.garvimex.transcribe.TranscribeScheduler

fun transcribeTimingChanged(scheduler: TranscribeScheduler): () -> Unit = scheduler::timingChanged
