package app.garvimex.ui.envsound

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** 离开场景时停播。 */
private class StopPlayOnDispose(
    private val players: Array<MediaPlayer?>,
    private val playing: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, passing the captured players and playing state.
     */
    override fun dispose() = stopPlay(players, playing)
}

// Stops and releases the running player, ignoring failures, and clears the playing flag.
private fun stopPlay(players: Array<MediaPlayer?>, playing: MutableState<Boolean>) {
    players[0]?.let { player -> runCatching { player.stop() }; runCatching { player.release() } }
    players[0] = null
    playing.value = false
}
