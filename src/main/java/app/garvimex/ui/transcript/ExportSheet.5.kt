package app.garvimex.ui.transcript

import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.ui.theme.Rs
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private class PreviewOnDispose(
    private val player: MediaPlayer,
    private val previewPlaying: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the completion listener before stopping so that a completion arriving during
        // teardown cannot update state or release the audio hold again.
        player.setOnCompletionListener(null as MediaPlayer.OnCompletionListener?)
        previewPlaying.value = false
        holdOriginalAudio(false)
        // Each call is wrapped on its own, so if stop throws in the player's current state,
        // release still runs.
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}

// ── helpers ─────────────────────────────────────────────────────────────

private fun holdOriginalAudio(playing: Boolean) {
    // Tells the original-audio output whether a preview is playing; does
    // nothing until that output is ready.
    if (!AppGraph.isOriginalAudioReady) return
    if (playing) AppGraph.originalAudio.beginPlayback()
    else AppGraph.originalAudio.endPlayback()
}

/** Re-apply the chosen speed to a playing MediaPlayer, with the pitch kept
 *  at 1.0. No-op if nothing is playing; failures are ignored. */
private fun applyPlaybackSpeed(player: MediaPlayer, previewSpeed: MutableState<Float>) {
    // On a paused MediaPlayer, setting playbackParams with a nonzero speed would start playback,
    // so the speed is only applied while it is already playing.
    if (!player.isPlaying) return
    runCatching {
        player.playbackParams = PlaybackParams().setSpeed(previewSpeed.value).setPitch(1f)
    }
}

private fun seekPreview(durationMs: Int, player: MediaPlayer, previewPosition: MutableState<Int>, targetMs: Int) {
    // With durationMs 60000, a target of -500 becomes 0 and a target of 90000 becomes 60000.
    val clamped = targetMs.coerceIn(0, durationMs)
    player.seekTo(clamped)
    previewPosition.value = clamped
}

/** Marks the preview as stopped when the player completes. */
private fun DisposableEffectScope.watchPreviewCompletion(
    player: MediaPlayer,
    previewPlaying: MutableState<Boolean>,
): DisposableEffectResult {
    player.setOnCompletionListener {
        previewPlaying.value = false
        holdOriginalAudio(false)
    }
    return PreviewOnDispose(player, previewPlaying)
}

private fun togglePlayback(
    player: MediaPlayer,
    previewPlaying: MutableState<Boolean>,
    previewSpeed: MutableState<Float>,
) {
    if (previewPlaying.value) {
        player.pause(); previewPlaying.value = false; holdOriginalAudio(false)
    } else {
        // Take the original-audio output first, then start.
        holdOriginalAudio(true)
        player.start()
        previewPlaying.value = true
        // This must come after start(), because applyPlaybackSpeed returns early while the player
        // is not playing.
        applyPlaybackSpeed(player, previewSpeed)
    }
}

@Composable
fun SeekBar(fraction: Float, onDrag: (Float) -> Unit, onDone: (Float) -> Unit) {
    // Tap to jump, drag to scrub. The drag's last position is passed to
    // onDone when the drag ends or is cancelled.
    val c = Rs.colors
    // Starts at 1 and is kept at least 1, so at() never divides by zero before or after layout.
    var widthPx by remember { mutableStateOf(1) }
    var dragging by remember { mutableStateOf(false) }
    val knob by animateDpAsState(if (dragging) 18.dp else 14.dp, label = "knob")

    // Converts an x position in pixels to a fraction of the bar's width.
    fun at(x: Float) = (x / widthPx).coerceIn(0f, 1f)

    Box(
        Modifier
            .fillMaxWidth()
            .height(24.dp)
            .onSizeChanged { widthPx = it.width.coerceAtLeast(1) }
            .pointerInput(Unit) { detectTapGestures { onDone(at(it.x)) } }
            .pointerInput(Unit) {
                // Holds the last drag fraction, so onDragEnd and onDragCancel report where the
                // drag stopped. It starts at 0f.
                var last = 0f
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true; last = at(it.x); onDrag(last) },
                    onHorizontalDrag = { change, _ -> last = at(change.position.x); onDrag(last) },
                    onDragEnd = { dragging = false; onDone(last) },
                    onDragCancel = { dragging = false; onDone(last) },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(c.accentSoft))
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).clip(CircleShape).background(c.accent))
        Box(
            Modifier
                .offset { IntOffset(((fraction * widthPx).toInt() - knob.toPx().toInt() / 2), 0) }
                .size(knob).clip(CircleShape).background(c.accent)
        )
    }
}

private fun formatTime(ms: Int): String {
    val s = ms / 1000
    // Minutes are not wrapped into hours, so 125000 gives "2:05" and 3725000 gives "62:05".
    return "%d:%02d".format(s / 60, s % 60)
}
