/*
 * Keeps a hold turned on from begin until end or until timeoutMillis (30 minutes by default)
 * passes, calling hold(true) and then hold(false) once each. begin does nothing while a hold is
 * active. Each begin gets a new generation number, and end raises it again.
 */
package app.garvimex.transcribe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlaybackCaptureHold(
    private val scope: CoroutineScope,
    private val hold: (Boolean) -> Unit,
    private val timeoutMillis: Long = 30 * 60_000L
) {
    private var active = false
    private var generation = 0L
    private var timeout: Job? = null

    @Synchronized
    fun begin() {
        if (active) return
        active = true
        val id = ++generation
        hold(true)
        timeout = scope.launch {
            try {
                delay(timeoutMillis)
            } finally {
                // This runs when the timer finishes or is cancelled. release checks the
                // generation, so a timer cancelled by end, or left over from an earlier hold, does
                // not end a newer hold.
                release(id)
            }
        }
    }

    @Synchronized
    private fun release(id: Long) {
        if (id == generation) end()
    }

    @Synchronized
    fun end() {
        if (!active) return
        active = false
        generation += 1
        timeout?.cancel()
        timeout = null
        hold(false)
    }
}
