package app.garvimex.ui.envsound

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.envsound.EnvModelState
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.EnvSoundSettings
import app.garvimex.envsound.SegmentSound
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The state accessors (flaggedSheetLambda1/2, envSoundSummaryLambda0/1, envSoundPageLambda0),
// flaggedSheetStopPlay and the card bodies (envSoundPageLambda4_0..4_3) are declared elsewhere in this file.

/**
 * A chip-like pill button.
 * 一个胶囊形小按钮。
 */
@Composable
private fun Pill(text: String, primary: Boolean, onClick: () -> Unit) {
    val colors = Rs.colors
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (primary) colors.accent else colors.accentSoft)
            .springClick(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (primary) Color.White else colors.accent,
        style = RsType.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}

/**
 * A short status line for the environment sound filter, or null while it isn't ready.
 */
@Composable
fun envSoundSummary(): String? {
    // Returns before any flow is collected, so AppGraph.envSound is not read until it is ready.
    if (!AppGraph.isEnvSoundReady) {
        return null
    }
    val settings = AppGraph.envSound.settings.collectAsState()
    val model = AppGraph.envSound.model.collectAsState()
    // Being disabled takes precedence over the model state. The skip title shows only when the
    // filter is enabled and the model is neither downloading nor failed.
    return if (!envSoundSummaryLambda0(settings).enabled) {
        "未开启"
    } else if (envSoundSummaryLambda1(model) is EnvModelState.Downloading) {
        "下载模型中"
    } else if (envSoundSummaryLambda1(model) is EnvModelState.Failed) {
        "模型下载失败"
    } else {
        "跳过：" + envSoundSummaryLambda0(settings).skip.title
    }
}

/**
 * The environment sound settings page.
 */
@Composable
fun EnvSoundPage(repo: EnvSoundRepository, bottomPadding: Dp) {
    val colors = Rs.colors
    val settings = repo.settings.collectAsState()
    val model = repo.model.collectAsState()
    // Remembered so recomposition does not call repo.stats again. Stats stay null until the first
    // emission.
    val statsFlow = remember { repo.stats(7) }
    val stats = statsFlow.collectAsState(initial = null)
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp + bottomPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "只分析已经录下的人声片段，在转写前判断一次；录音方式不变，旧录音不补算。全部在手机上完成，不上传。",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = colors.textSecondary,
            style = RsType.subhead,
        )
        RsCard(padding = PaddingValues(20.dp, 18.dp)) {
            envSoundPageLambda4_0(repo, settings, model, colors, this)
        }
        // The remaining three cards appear only while the filter is enabled.
        if (envSoundPageLambda0(settings).enabled) {
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundPageLambda4_1(colors, repo, settings, stats, this)
            }
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundPageLambda4_2(colors, repo, settings, this)
            }
            RsCard(padding = PaddingValues(20.dp, 18.dp)) {
                envSoundPageLambda4_3(repo, settings, this)
            }
        }
    }
}

// Toggles playback of a flagged segment: stops it if it is the one playing, otherwise plays it.
private fun flaggedSheetPlay(
    sound: SegmentSound,
    repository: EnvSoundRepository,
    state: MutableState<Long?>,
    players: Array<MediaPlayer?>,
    scope: RowScope,
) {
    // Acts as a toggle. Tapping the segment that is already playing stops it. Tapping any other
    // segment stops the current one first, so players[0] only ever holds one player.
    if (flaggedSheetLambda1(state) != sound.segmentId) {
        flaggedSheetStopPlay(players, state)
        val file = repository.audio(sound.segmentId)
        // If no audio file is returned, nothing plays, but the previous playback has already been
        // stopped.
        if (file != null) {
            // Any failure in setDataSource, prepare or start is swallowed. The state is only set
            // to this segment after start succeeds.
            runCatching {
                val player = MediaPlayer()
                player.setDataSource(file.path)
                // When a clip finishes it goes through the same stop path as a tap on the playing
                // segment.
                player.setOnCompletionListener { flaggedSheetStopPlay(players, state) }
                player.prepare()
                player.start()
                // The one-slot array keeps the player reachable after this call returns, so a
                // later tap or completion can stop it.
                players[0] = player
                flaggedSheetLambda2(state, sound.segmentId)
            }
        }
    } else {
        flaggedSheetStopPlay(players, state)
    }
}

private fun flaggedSheetReport(
    scope: CoroutineScope,
    repository: EnvSoundRepository,
    sound: SegmentSound,
    context: Context,
) {
    scope.launch {
        repository.restore(context, sound.segmentId)
    }
}

private fun flaggedSheetMarkWrong(repository: EnvSoundRepository, sound: SegmentSound, context: Context) {
    repository.reportWrong(sound.segmentId)
    Toast.makeText(context, "已记下，这段按正常对话处理", Toast.LENGTH_SHORT).show()
}

private fun envSoundPageSet(repository: EnvSoundRepository, settings: EnvSoundSettings) {
    repository.update(settings)
}
