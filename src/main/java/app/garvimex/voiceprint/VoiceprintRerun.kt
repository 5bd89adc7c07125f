package app.garvimex.voiceprint

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Request-coalescing debounce for voiceprint re-runs.
 *
 * A request waits out a settle delay of [settleMillis], so requests arriving in
 * quick succession are folded into one pass. Requests landing mid-pass are held
 * in the conflated channel's single slot rather than piling up.
 *
 * [run] returns true when another attempt is still needed; an attempt that
 * throws counts the same. Up to three attempts are made, and if the last one
 * still needs another, [fallback] is invoked instead.
 */
class VoiceprintRerun(
  scope: CoroutineScope,
  private val run: suspend () -> Boolean,
  private val fallback: () -> Unit,
  private val settleMillis: Long = 3_000,
) {
  private val requests = Channel<Unit>(Channel.CONFLATED)

  init {
    scope.launch(Dispatchers.IO) {
      for (request in requests) {
        delay(settleMillis)
        // Drops any request that arrived during the settle delay, since this pass covers it;
        // otherwise a second pass would start right after this one.
        requests.tryReceive()
        var pending = true
        repeat(3) {
          // Attempts stop once one reports nothing pending.
          if (pending) {
            pending =
              try {
                run()
              } catch (e: CancellationException) {
                // Cancellation is rethrown so it stops the loop instead of counting as a failed
                // attempt.
                throw e
              } catch (_: Exception) {
                true
              }
          }
        }
        if (pending) fallback()
      }
    }
  }

  fun request() {
    requests.trySend(Unit)
  }
}
