package app.garvimex.capture

/** Adds up how long the microphone has been open, on [clock]. */
internal class MicOpenClock(private val clock: () -> Long = MicElapsedRealtime) {
    private var openedAt: Long? = null
    private var total = 0L

    @Synchronized
    fun setOpen(open: Boolean) {
        val now = clock()
        val started = openedAt
        if (open) {
            if (started == null) openedAt = now
        } else if (started != null) {
            total += now - started
            openedAt = null
        }
    }

    /** Milliseconds open so far, the current open stretch included. */
    @Synchronized
    fun millis(): Long = total + (openedAt?.let { clock() - it } ?: 0L)
}
