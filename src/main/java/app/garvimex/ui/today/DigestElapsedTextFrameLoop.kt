/*
 * Refreshes a digest elapsed-time state from the monotonic clock on every Compose frame.
 */
package app.garvimex.ui.today

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.withFrameMillis

internal suspend fun digestElapsedTextFrameLoop(elapsed: MutableLongState) {
    // Loops until the calling coroutine is cancelled.
    while (true) {
        withFrameMillis {
            setDigestElapsed(elapsed, SystemClock.elapsedRealtime())
        }
    }
}
