/*
 * Completes the deferred with Unit and resumes its awaiters; later calls do nothing.
 */
package app.garvimex.things

import kotlinx.coroutines.CompletableDeferred

private suspend fun completeDone(done: CompletableDeferred<Unit>) {
    done.complete(Unit)
}
