package app.garvimex.capture

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import app.garvimex.AppGraph
import app.garvimex.R
import app.garvimex.getAppName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Quick Settings tile for pause/resume. It reads the in-memory [CaptureStatus] StateFlow and
 * calls [CaptureController]'s existing entry points.
 */
class CaptureTileService : TileService() {
    private var observer: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onStartListening() {
        super.onStartListening()
        // Cancels any earlier collector so repeated start-listening calls never stack observers.
        observer?.cancel()
        // Without a ready graph there is nothing to describe: the tile keeps its last render.
        if (!AppGraph.isReady) return
        // A StateFlow hands over its current value at once, so the tile renders as soon as
        // listening starts.
        observer = scope.launch {
            // distinctUntilChanged: only a change of what the tile can show triggers a re-render.
            AppGraph.capture.status
                .map { it.state to it.pausedUntil }
                .distinctUntilChanged()
                .collect { render(AppGraph.capture.status.value) }
        }
    }

    private fun render(status: CaptureStatus) {
        qsTile?.apply {
            label = getAppName(this@CaptureTileService)
            icon = Icon.createWithResource(this@CaptureTileService, R.drawable.ic_notify)
            // Only states whose tap would pause show as active; paused, stopped and no-permission
            // all show inactive.
            state = when (CaptureTilePolicy.action(status.state)) {
                CaptureTilePolicy.Action.Pause -> Tile.STATE_ACTIVE
                else -> Tile.STATE_INACTIVE
            }
            subtitle = CaptureTilePolicy.subtitle(status)
            contentDescription = "$label，$subtitle"
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        // Dismiss the keyguard before acting on the tap.
        unlockAndRun {
            // Readiness is checked again here because the graph may still not be ready when the
            // tap runs; the tap is then ignored.
            if (AppGraph.isReady) CaptureTilePolicy.click(AppGraph.capture)
        }
    }

    override fun onStopListening() {
        observer?.cancel()
        observer = null
        super.onStopListening()
    }

    override fun onDestroy() {
        // Cancelling the scope ends any collection still running so it cannot touch the tile after
        // the service is gone.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** Ask the system to rebind and re-read the tile. */
        internal fun refresh(context: Context) {
            requestListeningState(context, ComponentName(context, CaptureTileService::class.java))
        }
    }
}
