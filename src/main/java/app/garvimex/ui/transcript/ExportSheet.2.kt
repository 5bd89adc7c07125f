package app.garvimex.ui.transcript

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.transcribe.AudioExporter
import app.garvimex.transcribe.ExportEstimate
import app.garvimex.transcribe.ExportRequest
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatBytes
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 按当前选项组一次导出请求；文件名留空（去掉首尾空白后）就用默认名。 */
internal fun request(
    segmentIds: List<Long>,
    fileName: MutableState<String>,
    fallbackName: String,
    exportText: MutableState<Boolean>,
    exportSrt: MutableState<Boolean>,
    skipMedia: MutableState<Boolean>,
): ExportRequest = ExportRequest(
    segmentIds,
    fileName.value.trim().ifBlank { fallbackName },
    exportText.value,
    exportSrt.value,
    skipMedia.value,
)

/** 关面板：停掉本地合成，把后台任务标记为已看过，再通知外面。 */
private fun close(onClose: () -> Unit, generating: MutableState<Job?>, jobId: MutableState<String?>) {
    generating.value?.cancel()
    // The job id may be null when nothing was started in the background.
    ExportUi.seen(jobId.value)
    onClose()
}

@Composable
private fun ColumnScope.sheetContent(
    exporter: AudioExporter?,
    colors: RsColors,
    prefs: SharedPreferences,
    onClose: () -> Unit,
    segmentIds: List<Long>,
    safName: String,
    scope: CoroutineScope,
    fileName: MutableState<String>,
    exportText: MutableState<Boolean>,
    exportSrt: MutableState<Boolean>,
    skipMedia: MutableState<Boolean>,
    jobId: MutableState<String?>,
    progress: MutableState<Float?>,
    result: MutableState<List<File>?>,
    generating: MutableState<Job?>,
    estimate: State<ExportEstimate?>,
) {
    if (exporter == null) {
        // 导出器不可用时只显示提示
        Text("导出功能还没准备好", style = RsType.subhead, color = colors.textSecondary)
        // Returning here also leaves out the privacy note at the bottom.
        return
    }

    Label2("文件名")
    // Names are capped at 60 characters as they are typed.
    SheetInput(fileName.value, "录音标题", onChange = { fileName.value = it.take(60) })

    OptionRow("同时附上原话文字", "每句带在录音里的位置和当时时刻",
        exportText.value, onToggle = { on ->
            exportText.value = on
            prefs.edit().putBoolean("exportText", on).apply()
        })
    OptionRow("字幕文件（.srt）", "和录音放一起，播放时原话跟着滚动",
        exportSrt.value, onToggle = { on ->
            exportSrt.value = on
            prefs.edit().putBoolean("exportSrt", on).apply()
        })
    OptionRow("跳过媒体片段", "电视、视频的声音不导出",
        skipMedia.value, onToggle = { on ->
            skipMedia.value = on
            prefs.edit().putBoolean("exportSkipMedia", on).apply()
        })

    // `exportJobs` is read only after `isExportJobsReady()` is true. Otherwise the sheet falls
    // back to local synthesis in `scope`.
    val currentExportJobs = if (AppGraph.isExportJobsReady) AppGraph.exportJobs else null
    val activeJob = jobId.value?.let { jid ->
        currentExportJobs?.jobs?.collectAsState()?.value?.firstOrNull { it.id == jid }
    }
    val currentProgress = progress.value
    val currentResult = result.value

    // 依次显示：后台导出任务、导出结果、本地合成进度，否则是生成按钮
    if (activeJob != null) {
        JobBody(activeJob, onClose = { close(onClose, generating, jobId) })
    } else when {
        currentResult != null -> {
            ExportResult(currentResult, safeName(fileName.value.ifBlank { safName }))
        }

        currentProgress != null -> {
            LinearProgressIndicator(
                progress = { currentProgress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(CircleShape),
                color = colors.accent,
                trackColor = colors.accentSoft,
            )
            // Progress is a fraction, and `toInt` truncates, so 0.425 shows 42%.
            Text("正在合成 ${(currentProgress * 100).toInt()}%", style = RsType.subhead,
                color = colors.textSecondary)
            ActionButton("取消", ActionKind.Secondary, onClick = {
                generating.value?.cancel()
                generating.value = null
                progress.value = null
            })
        }

        else -> {
            val est = estimate.value
            // The button is disabled only when the estimate says there is no audio and neither
            // text nor subtitles are ticked, since nothing would be exported. A null estimate
            // leaves it enabled.
            val onlyText = est?.audioSegments == 0 && !exportText.value && !exportSrt.value
            ActionButton(
                label = if (est?.audioSegments == 0) "只导出文字" else "生成录音",
                kind = ActionKind.Primary,
                enabled = !onlyText,
                onClick = {
                    exporter.cleanup()
                    if (currentExportJobs != null) {
                        // With background export jobs available, export runs as a job and its id
                        // is stored, so the sheet then shows `JobBody` instead of local progress.
                        jobId.value = currentExportJobs.start(
                            request(segmentIds, fileName, safName, exportText, exportSrt, skipMedia),
                        )
                    } else {
                        // Progress is set before launching so the progress branch appears at once,
                        // before the first callback arrives.
                        progress.value = 0f
                        generating.value = scope.launch {
                            // If the job is cancelled, `export` does not return normally, so the
                            // two lines below never run. The cancel button and `close` clear this
                            // state themselves.
                            result.value = exporter.export(
                                request(segmentIds, fileName, safName, exportText, exportSrt, skipMedia),
                            ) { p -> progress.value = p }
                            progress.value = null
                        }
                    }
                },
            )
        }
    }

    Text(
        "录音将离开煜办，请注意他人隐私",
        style = RsType.caption, color = colors.textTertiary,
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
    )
}

/** 估算结果的说明文字，每项一行；没有估算时为 null。 */
private fun estimateLine(e: ExportEstimate?): String? {
    if (e == null) return null
    return buildList {
        if (e.audioSegments > 0) {
            // For example, 125_000 ms gives 2 minutes and 5 seconds. Under a minute, the minutes
            // part is left out.
            val minutes = e.durationMillis / 60_000
            val seconds = e.durationMillis / 1000 % 60
            add("合成 1 个音频 · 约 ${if (minutes > 0L) "$minutes 分 " else ""}$seconds 秒 · 约 ${formatBytes(e.bytes)}")
            // The time estimate is shown only when synthesis should take 3 seconds or more.
            if (e.etaMillis >= 3000L) {
                add("合成大约需要 ${durationWords(e.etaMillis)}")
            }
        } else {
            add("选中的内容没有录音，只导出文字")
        }
        if (e.textOnly > 0) {
            add("${e.textOnly} 段语音输入只有文字")
        }
        if (e.expired > 0) {
            add("${e.expired} 段录音已过保留期，只导出文字")
        }
        if (e.mediaSkipped > 0) {
            add("跳过 ${e.mediaSkipped} 段媒体")
        }
    }.joinToString("\n")
}
