package app.garvimex.capture

import kotlinx.coroutines.flow.StateFlow

/** Start, pause, resume and stop always-on capture, and observe its [status]. */
interface CaptureController {
    val status: StateFlow<CaptureStatus>
    fun start()
    fun stop()
    /** Pauses capture for [minutes], after which it resumes by itself. */
    fun pause(minutes: Int)
    fun resume()
}
