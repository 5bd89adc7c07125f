package app.garvimex.ui.transcript

import android.media.MediaPlayer
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.springClick
import java.io.File
import kotlinx.coroutines.delay

private val PREVIEW_SPEEDS = listOf(1f, 1.25f, 1.5f, 2f)

@Composable
private fun PreviewPlayer(file: File, srt: File) {
    val c = Rs.colors
    // A new file builds a new player, and the effect keyed on the player releases the old one.
    val player = remember(file) {
        MediaPlayer().apply { setDataSource(file.absolutePath); prepare() }
    }
    val cues = remember(srt) { parseSrt(srt) }
    var playing by remember { mutableStateOf(false) }
    val posState = remember { mutableStateOf(0) }
    var pos by posState
    var drag by remember { mutableStateOf<Float?>(null) }
    val speedState = remember { mutableStateOf(1f) }
    var speed by speedState
    // Forced to at least 1 so the progress and drag math never divides by zero, even when the
    // player reports no duration.
    val duration = remember(player) { player.duration.coerceAtLeast(1) }

    DisposableEffect(player) {
        onDispose {
            // Only stop is guarded, so release always runs.
            runCatching { player.stop() }
            player.release()
            // Ends the polling loop for a player that is gone.
            playing = false
        }
    }
    LaunchedEffect(playing) {
        while (playing) {
            // Polling skips while dragging so the thumb does not jump back. If the read throws,
            // the last known position is kept.
            if (drag == null) pos = runCatching { player.currentPosition }.getOrDefault(pos)
            delay(120)
        }
    }

    // While dragging, the fraction drives the display; 0.5 of a 240000 ms file shows 120000.
    val shown = drag?.let { (it * duration).toInt() } ?: pos
    // indexOfLast gives -1 before the first cue starts, so the first cue is highlighted then.
    val activeIdx = cues.indexOfLast { it.start <= shown }.coerceAtLeast(0)

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(c.background)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // a three-line window of cues around the active one, which is drawn larger and brighter
        if (cues.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().height(92.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Keeps three rows with the active cue in the middle where possible. With 10 cues,
                // active 5 gives rows 4–6 and active 9 gives rows 7–9. With fewer than 3 cues,
                // start is clamped to 0 and the missing rows come back null and render empty.
                val start = (activeIdx - 1).coerceAtMost(cues.size - 3).coerceAtLeast(0)
                for (i in start until start + 3) {
                    val cue = cues.getOrNull(i)
                    val isActive = i == activeIdx
                    AnimatedContent(
                        targetState = cue,
                        transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
                        label = "cue$i",
                    ) { q ->
                        Text(
                            q?.text.orEmpty(),
                            style = if (isActive) RsType.body.copy(fontWeight = FontWeight.SemiBold) else RsType.caption,
                            color = if (isActive) c.text else c.textTertiary,
                            maxLines = if (isActive) 2 else 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // dragging only moves the thumb locally; the player seeks once, on release.
        val commitSeek = remember(duration, player) { { f: Float ->
            seek(duration, player, posState, (f * duration).toInt())
            // Clearing the drag hands the display back to the polled position.
            drag = null
        } }
        SeekBar(
            progress = (shown.toFloat() / duration),
            onDrag = { drag = it },
            onSeek = commitSeek,
        )
        // elapsed time on the left, total duration on the right
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(mmss(shown), style = RsType.caption, color = c.textTertiary, modifier = Modifier.weight(1f))
            Text(mmss(duration), style = RsType.caption, color = c.textTertiary)
        }

        Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                val skipBack = remember(duration, player) { { seek(duration, player, posState, pos - 15_000) } }
                SkipCircle(true, skipBack)
                Spacer(Modifier.width(18.dp))
                val togglePlay = remember(player) { {
                    if (playing) {
                        player.pause()
                    } else {
                        player.start()
                        // Re-applied on every start so the chosen speed holds after a pause.
                        applySpeed(player, speedState)
                    }
                    playing = !playing
                } }
                PlayCircle(50.dp, playing, togglePlay)
                Spacer(Modifier.width(18.dp))
                val skipForward = remember(duration, player) { { seek(duration, player, posState, pos + 15_000) } }
                SkipCircle(false, skipForward)
            }
            // Trims "2.0" to "2" and leaves "1.25" and "1.5" as they are.
            val label = if (speed == 1f) "1×" else "${speed.toString().trimEnd('0').trimEnd('.')}×"
            val cycleSpeed = remember(player) { {
                // Wraps from 2× back to 1×. A speed not in the list gives index -1, which also
                // lands on 1×.
                speed = PREVIEW_SPEEDS[(PREVIEW_SPEEDS.indexOf(speed) + 1) % PREVIEW_SPEEDS.size]
                applySpeed(player, speedState)
            } }
            Text(
                label,
                style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = c.accent,
                modifier = Modifier.align(Alignment.CenterEnd)
                    .clip(CircleShape).background(c.accentSoft)
                    .springClick(cycleSpeed)
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}
