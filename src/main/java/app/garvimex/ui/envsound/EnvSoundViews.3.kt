package app.garvimex.ui.envsound

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.SegmentSound
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsSheet

@Composable
private fun FlaggedSheet(
    repo: EnvSoundRepository,
    list: List<SegmentSound>,
    onDismiss: () -> Unit
) {
    val colors = Rs.colors
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current
    // Null means nothing is playing; it is cleared together with the player slot.
    val playing = remember { mutableStateOf<Long?>(null) }
    // Single slot holding the player that is currently running, if any
    val players = remember { arrayOfNulls<MediaPlayer>(1) }

    // Keyed on Unit, so this runs once; leaving the sheet stops and releases any running player so
    // audio never outlives it.
    DisposableEffect(Unit) {
        onDispose { flaggedSheetStopPlay(players, playing) }
    }

    RsSheet(
        "没有转写或被标记的录音",
        "判断错了可以找回；已跳过的录音至少保留 1 天",
        onDismiss
    ) {
        flaggedSheetContent(list, colors, players, repo, scope, context, playing)
    }
}

private fun flaggedSheetPlayingId(state: MutableState<Long?>): Long? = state.value

// Stops and releases the current player, ignoring failures, and clears the playing id
private fun flaggedSheetStopPlay(players: Array<MediaPlayer?>, state: MutableState<Long?>) {
    val player = players[0]
    if (player != null) {
        runCatching {
            player.stop()
            player.release()
        }
    }
    // Cleared even when stop or release threw, so a later call never touches the same player
    // again.
    players[0] = null
    flaggedSheetSetPlayingId(state, null)
}
