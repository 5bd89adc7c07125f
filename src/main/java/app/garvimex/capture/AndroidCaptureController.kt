/*
 * Holds the capture status in a StateFlow and turns start, resume and pause requests into actions
 * sent to CaptureService, which is started in the foreground only when both microphone and
 * notification permission are present. The update method is how status changes: it keeps the start
 * time when the state repeats, clears busy and quiet details that do not belong to the new state,
 * and refreshes the quick tile only when that is needed. The stop method clears the stored pause
 * and enable flags first, then either tells the running service to stop or marks the status
 * Stopped itself.
 */
package app.garvimex.capture

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidCaptureController(
    private val context: Context,
    private val store: CaptureStore,
) : CaptureController {
    private val current = MutableStateFlow(
        CaptureStatus(CaptureState.Stopped, System.currentTimeMillis()),
    )
    override val status: StateFlow<CaptureStatus> = current.asStateFlow()

    /**
     * The since time is kept when the state repeats, so Paused followed by Paused with a new
     * pausedUntil keeps since, yet still refreshes the tile because pausedUntil differs.
     */
    internal fun update(
        state: CaptureState,
        pausedUntil: Long? = null,
        level: Float = 0f,
        busyDetail: String? = null,
        quietName: String? = null,
    ) {
        val old = current.value
        current.value = old.copy(
            state = state,
            since = if (old.state == state) old.since else System.currentTimeMillis(),
            pausedUntil = pausedUntil,
            level = level,
            busyDetail = if (state == CaptureState.MicBusy) busyDetail else null,
            quietName = if (state == CaptureState.Paused) quietName else null,
        )
        // The tile is refreshed only when its action or the pause end changes, so frequent
        // level-only or same-action updates do not touch it.
        if (CaptureTilePolicy.action(old.state) != CaptureTilePolicy.action(state) ||
            old.pausedUntil != pausedUntil
        ) CaptureTileService.refresh(context)
    }

    /**
     * Replaces only the level and leaves the state, since and tile untouched.
     */
    internal fun level(level: Float) {
        current.value = current.value.copy(level = level)
    }

    override fun start() = dispatch("app.garvimex.capture.START")

    override fun resume() = dispatch("app.garvimex.capture.RESUME")

    override fun pause(minutes: Int) {
        // A zero or negative value throws IllegalArgumentException before any permission check or
        // service start.
        require(minutes > 0)
        dispatch("app.garvimex.capture.PAUSE", minutes)
    }

    override fun stop() {
        // The commit call writes synchronously, so the cleared flags are stored before the STOP
        // action reaches the service.
        store.prefs.edit()
            .putBoolean("enabled", false)
            .putLong("pausedUntil", 0)
            .putLong("manualPausedUntil", 0)
            .remove("quietName")
            .commit()
        // When no service is running, nothing else would report the stop, so the status is set
        // here.
        if (CaptureService.alive) {
            context.startService(
                Intent(context, CaptureService::class.java).setAction("app.garvimex.capture.STOP"),
            )
        } else update(CaptureState.Stopped)
    }

    /**
     * START and RESUME also carry the default of 60 minutes, and only PAUSE passes its own value.
     */
    private fun dispatch(action: String, minutes: Int = 60) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED || !CaptureNotifications.permitted(context)
        ) {
            update(CaptureState.NoPermission)
            return
        }
        // If the foreground start is refused with a RuntimeException, the status falls back to
        // Stopped and CaptureNotifications.interrupted is called.
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CaptureService::class.java)
                    .setAction(action)
                    .putExtra("minutes", minutes)
                    .putExtra("route", "controller"),
            )
        } catch (_: RuntimeException) {
            update(CaptureState.Stopped)
            CaptureNotifications.interrupted(context)
        }
    }
}
