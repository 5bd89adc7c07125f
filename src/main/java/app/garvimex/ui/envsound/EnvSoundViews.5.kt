package app.garvimex.ui.envsound

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.garvimex.envsound.EnvModelState
import app.garvimex.envsound.EnvSoundRepository
import app.garvimex.envsound.EnvSoundSettings
import app.garvimex.envsound.EnvStats
import app.garvimex.envsound.MediaMode
import app.garvimex.envsound.SkipMode
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType

/** 环境音识别。 */
@Composable
fun EnvSoundSection(
    settingsState: State<EnvSoundSettings>,
    modelStateState: State<EnvModelState>,
    statsStateState: State<EnvStats?>,
    repository: EnvSoundRepository,
    c: RsColors,
) {
    // Delegated reads so that callbacks always see the current values.
    val settings by settingsState
    val modelState by modelStateState
    val statsState by statsStateState
    RsCard {
        SwitchRow("环境音识别", when (val m = modelState) {
            EnvModelState.NotDownloaded -> if (settings.enabled) "准备下载模型（约 27 MB）" else "打开后下载约 27 MB 的识别模型"
            is EnvModelState.Downloading -> "正在下载模型 ${(m.progress * 100).toInt()}%"
            EnvModelState.Ready -> if (settings.enabled) "已开启" else "模型已下载"
            is EnvModelState.Failed -> m.message
        }, settings.enabled) { on ->
            setSettings(repository, settings.copy(enabled = on))
            // Turning the switch on saves the setting and also starts the model download. Turning
            // it off only saves the setting.
            if (on) repository.downloadModel()
        }
        (modelState as? EnvModelState.Downloading)?.let { downloading ->
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(c.accentSoft),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is a fraction of the track, so progress is clamped to 0..1. For
                // example, 0.42 fills 42% of the bar.
                Box(
                    Modifier.fillMaxWidth(downloading.progress.coerceIn(0f, 1f)).height(4.dp)
                        .clip(CircleShape).background(c.accent),
                )
            }
        }
        // The retry pill appears only when the switch is on. A failure while off just shows the
        // message as the subtitle.
        if (modelState is EnvModelState.Failed && settings.enabled) {
            Spacer(Modifier.height(10.dp))
            Pill("重新下载", enabled = true) { repository.downloadModel() }
        }
    }
    RsCard {
        Text("跳过纯音乐和环境音", color = c.text, style = RsType.body)
        Text(when (settings.skip) {
            SkipMode.Off -> "全部照常转写"
            SkipMode.MarkOnly -> "照常转写，只在原话页标出“可跳过”，先看看准不准"
            SkipMode.On -> "没人说话的片段不转写，省钱省电；在原话页可找回"
        }, color = c.textSecondary, style = RsType.caption)
        Spacer(Modifier.height(12.dp))
        // The label list and the selected index both follow enum declaration order, so a tapped
        // index maps straight back through the same entries list.
        Segmented(
            SkipMode.entries.map { it.title },
            SkipMode.entries.indexOf(settings.skip),
        ) { setSettings(repository, settings.copy(skip = SkipMode.entries[it])) }
        statsState?.let { st ->
            if (settings.skip != SkipMode.Off && st.marked > 0) {
                Spacer(Modifier.height(12.dp))
                val txt = buildString {
                    append("过去 ${st.days} 天标记 ${st.marked} 段，你找回 ${st.restored} 段")
                    // Optional clauses are appended only when their count is nonzero.
                    if (st.reportedWrong > 0) append("，判断错了 ${st.reportedWrong} 次")
                    if (st.savedMinutes > 0) append("，约省 ${st.savedMinutes} 分钟转写")
                }
                Text(txt, color = c.textTertiary, style = RsType.caption)
            }
        }
    }
    RsCard {
        Text("疑似影视外放", color = c.text, style = RsType.body)
        Text(
            "有人声、配乐很强、又没认出是你。没有配乐的新闻、口播识别不了，照常记录",
            color = c.textSecondary,
            style = RsType.caption,
        )
        Spacer(Modifier.height(12.dp))
        Segmented(
            MediaMode.entries.map { it.title },
            MediaMode.entries.indexOf(settings.media),
        ) { setSettings(repository, settings.copy(media = MediaMode.entries[it])) }
    }
}
