package app.garvimex.things

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wartet auf Anstöße über [requests], fasst kurz aufeinanderfolgende zusammen und lässt dann
 * `runOnce()` laufen; Wiederholungen und Fehler werden nach einer Pause neu angestoßen.
 */
internal class ThingWatcher {
    /**
     * Conflated, so any number of requests made before the loop receives collapse into one pending
     * signal, and sending never waits.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start(skipBefore: Long?, debounceMillis: Long, onSkipped: () -> Unit) {
        scope.launch {
            // Alte Events bis skipBefore überspringen, bevor der erste Durchlauf angestoßen wird.
            if (skipBefore != null) {
                skipHistory(skipBefore)
                onSkipped()
            }
            // Queues the first run without waiting for an outside request.
            request()
            for (signal in requests) {
                // Entprellen: solange innerhalb von debounceMillis weitere Anstöße kommen, weiter sammeln.
                while (withTimeoutOrNull(debounceMillis) { requests.receive(); true } == true) Unit
                // Liefert runOnce() true, nach retryPause() erneut anstoßen; ein Fehler wartet
                // retryMillis und stößt ebenfalls neu an.
                try {
                    if (runOnce()) {
                        retryPause()
                        request()
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scope ends the loop instead of being treated as a
                    // failure and retried.
                    throw e
                } catch (e: Exception) {
                    delay(retryMillis)
                    request()
                }
            }
        }
    }
}
