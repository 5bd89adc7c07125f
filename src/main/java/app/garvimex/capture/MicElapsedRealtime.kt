package app.garvimex.capture

import android.os.SystemClock

/** Clock for the mic-open timer: SystemClock.elapsedRealtime. */
internal object MicElapsedRealtime : () -> Long {
    /**
     * This clock is monotonic and counts sleep, so the mic-open time stays correct across clock
     * changes.
     */
    override fun invoke() = SystemClock.elapsedRealtime()
}
