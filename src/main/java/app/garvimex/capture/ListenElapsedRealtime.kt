package app.garvimex.capture

import android.os.SystemClock

/** Clock used while listening: SystemClock.elapsedRealtime. */
internal object ListenElapsedRealtime : () -> Long {
    /**
     * This clock is monotonic and counts deep sleep, so wall-clock changes never skew listen
     * timing.
     */
    override fun invoke() = SystemClock.elapsedRealtime()
}
