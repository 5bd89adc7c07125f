/*
 * Produces a fake capture status in one MutableStateFlow. A loop started in init ticks about every
 * 100 ms and, while the state is Listening or Recording, follows an 18-second cycle of 6 s
 * Listening then 12 s Recording. start, stop, pause and resume overwrite the status directly.
 * While Stopped or Paused the loop changes nothing but keeps counting, so start rejoins the cycle
 * wherever the counter stands.
 */
package app.garvimex.ui.preview

import app.garvimex.capture.CaptureController
import app.garvimex.capture.CaptureState
import app.garvimex.capture.CaptureStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

/** Preview 专用：监听约 6s / 录音约 12s 交替的假状态循环。 */
class FakeCaptureController : CaptureController {

    private val _status = MutableStateFlow(
        CaptureStatus(CaptureState.Listening, System.currentTimeMillis()),
    )
    override val status: StateFlow<CaptureStatus> = _status

    init {
        CoroutineScope(Dispatchers.Default).launch {
            var elapsed = 0
            delay(100)
            while (true) {
                elapsed++
                val cur = _status.value
                if (cur.state == CaptureState.Listening || cur.state == CaptureState.Recording) {
                    // 每 100ms 一拍：6s 监听 / 12s 录音 周期
                    val phase = (elapsed / 60) % 3
                    val next = if (phase == 0) CaptureState.Listening else CaptureState.Recording
                    // Recording level falls between 0.1 and 0.9; Listening stays at 0.03.
                    val level = if (next == CaptureState.Recording) 0.1f + Random.nextFloat() * 0.8f else 0.03f
                    // If start, stop or pause wrote a new status since the read, the swap fails
                    // and their value wins.
                    _status.compareAndSet(cur, cur.copy(
                        state = next,
                        since = if (next != cur.state) System.currentTimeMillis() else cur.since,
                        level = level,
                    ))
                }
                delay(100)
            }
        }
    }

    override fun start() {
        _status.value = CaptureStatus(CaptureState.Listening, System.currentTimeMillis())
    }

    override fun stop() {
        _status.value = CaptureStatus(CaptureState.Stopped, System.currentTimeMillis())
    }

    override fun pause(minutes: Int) {
        val now = System.currentTimeMillis()
        // 5 minutes gives now + 300000 ms; nothing in this class ends the pause when that time
        // passes.
        _status.value = CaptureStatus(CaptureState.Paused, now, pausedUntil = now + minutes * 60_000L)
    }

    override fun resume() {
        start()
    }
}
