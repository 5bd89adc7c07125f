package app.garvimex.capture

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Maps each [CaptureState] to the one thing a tile tap does: pause, resume or start.
 * [CaptureState.Stopped] and [CaptureState.NoPermission] are both "press to start". Everything that
 * decides what the tile shows or does routes through this object so that rule cannot drift between
 * places.
 */
object CaptureTilePolicy {
    enum class Action { Pause, Resume, Start }

    /**
     * This when has no else branch, so adding a CaptureState will not compile until it is mapped
     * here.
     */
    fun action(state: CaptureState): Action = when (state) {
        // MicBusy counts as active, so a tap pauses it instead of trying to start again.
        CaptureState.Listening, CaptureState.Recording, CaptureState.MicBusy -> Action.Pause
        CaptureState.Paused -> Action.Resume
        CaptureState.Stopped, CaptureState.NoPermission -> Action.Start
    }

    /** Exactly what a tile tap calls. */
    fun click(controller: CaptureController) {
        when (action(controller.status.value.state)) {
            Action.Pause -> controller.pause(30)
            Action.Resume -> controller.resume()
            Action.Start -> controller.start()
        }
    }

    /** Secondary line under the label. Local wall-clock times only. */
    fun subtitle(status: CaptureStatus): String = when (action(status.state)) {
        Action.Pause -> "聆听中"
        // With no end time the subtitle falls back to the plain paused text; the end time is shown
        // as 24-hour HH:mm in the device zone.
        Action.Resume -> status.pausedUntil?.let {
            "已暂停到 " + Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm"))
        } ?: "已暂停"
        Action.Start -> "已停止"
    }
}
