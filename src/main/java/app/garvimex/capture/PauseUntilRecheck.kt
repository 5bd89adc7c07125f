package app.garvimex.capture

import android.content.Intent

import kotlinx.coroutines.delay

internal class PauseUntilRecheck(
    private val until: Long,
    private val service: CaptureService,
) {
    suspend fun run() {
        // When the deadline has already passed, there is no delay and the recheck is sent at once.
        val ms = until - System.currentTimeMillis()
        if (ms > 0) delay(ms)
        // Once the pause has ended, ask the service to recheck its input.
        val i = Intent().setAction("app.garvimex.capture.RECHECK").putExtra("route", "pause-timer")
        service.commands.send(CaptureService.Command(i))
    }
}
