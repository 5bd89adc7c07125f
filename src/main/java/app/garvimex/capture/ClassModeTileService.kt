/*
 * Quick Settings tile that shows and toggles Class mode. While listening it redraws from current
 * AppGraph state and, once asrSpeed is ready, collects the classMode flow to redraw on every
 * change. Clicks go through ClassModeToggle and redraw at once. The observer job lives only
 * between start and stop listening, and the whole scope is cancelled on destroy. refresh asks the
 * system to rebind the tile so changes made elsewhere show up.
 */
package app.garvimex.capture

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.garvimex.AppGraph
import app.garvimex.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Quick Settings tile that toggles Class mode. */
class ClassModeTileService : TileService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var observer: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier observer keeps a repeated start from leaving two collectors
        // running.
        observer?.cancel()
        render()
        // Until asrSpeed is ready there is no flow to watch, so the tile stays drawn as
        // unavailable until the next start of listening.
        if (!AppGraph.isAsrSpeedReady) return
        observer = scope.launch {
            AppGraph.asrSpeed.classMode.collect { render() }
        }
    }

    override fun onClick() {
        super.onClick()
        ClassModeToggle.toggle()
        render()
    }

    override fun onStopListening() {
        observer?.cancel()
        observer = null
        super.onStopListening()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun render() {
        qsTile?.apply {
            label = "课堂模式"
            icon = Icon.createWithResource(this@ClassModeTileService, R.drawable.ic_notify)
            // Unavailable unless asrSpeed is ready and speaker separation is on; otherwise active
            // or inactive follows classMode.enabled. Only classMode changes trigger a redraw while
            // listening, not separateSpeakers changes.
            state = if (AppGraph.isAsrSpeedReady && AppGraph.asrSpeed.separateSpeakers.value) {
                if (AppGraph.asrSpeed.classMode.value.enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            } else {
                Tile.STATE_UNAVAILABLE
            }
            subtitle = ClassModeToggle.subtitle()
            contentDescription = "$label，$subtitle"
            updateTile()
        }
    }

    companion object {
        internal fun refresh(context: Context) {
            TileService.requestListeningState(context, ComponentName(context, ClassModeTileService::class.java))
        }
    }
}
