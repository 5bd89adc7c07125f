package app.garvimex.ui.transcript

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import app.garvimex.AppGraph
import app.garvimex.digest.MemoryEvent
import app.garvimex.transcribe.ExportEstimate
import app.garvimex.transcribe.ExportRequest
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.formatClock
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private const val EXPORT_DIR = "Garvimex"
private val PREVIEW_SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f)

/**
 * 按与时间窗重叠最长的事件命名导出；没有重叠事件时用时间窗本身命名。
 */
fun exportTitle(events: List<MemoryEvent>, startAt: Long, endAt: Long): String {
    // The date uses the device time zone.
    fun day(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    // Uses dots instead of colons because safeName would turn ':' into a space.
    fun hm(ms: Long): String = formatClock(ms).replace(':', '.')

    // Strict comparisons, so an event that only touches the window edge does not count.
    val hits = events.filter { it.startAt < endAt && it.endAt > startAt }
    // Overlap is the shared span. For a 10:00–11:00 window, an event from 9:30 to 10:20 overlaps
    // 20 min and one from 10:30 to 12:00 overlaps 30 min, so the second wins. On a tie the earlier
    // one in the list wins.
    val main = hits.maxByOrNull { min(it.endAt, endAt) - max(it.startAt, startAt) }
    return safeName(
        when {
            main == null -> "${day(startAt)} ${hm(startAt)}-${hm(endAt)} 录音"
            // Named from the main event's own start, which can fall before the window.
            hits.size == 1 -> "${day(main.startAt)} ${hm(main.startAt)} ${main.title}"
            else -> "${day(main.startAt)} ${hm(main.startAt)} ${main.title} 等 ${hits.size} 件事"
        },
    )
}

/** 把文件名非法字符换成空格、合并空格，并截到 60 个字符。 */
fun safeName(name: String): String =
    name.replace(Regex("[/\\\\:*?\"<>|\\n\\r\\t]"), " ")
        .replace(Regex(" +"), " ")
        .trim()
        .take(60)

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("ui", Context.MODE_PRIVATE)

/**
 * 导出弹层：选择导出内容，并显示导出量估算。
 */
@Composable
fun ExportSheet(
    segmentIds: List<Long>,
    suggestedTitle: String,
    onDismiss: () -> Unit,
) {
    val colors = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val preferences = remember { prefs(context) }

    var title by remember { mutableStateOf(suggestedTitle) }
    // Each option defaults to on until the user changes it. The saved value is read only on first
    // composition.
    var withText by remember { mutableStateOf(preferences.getBoolean("exportText", true)) }
    var withSrt by remember { mutableStateOf(preferences.getBoolean("exportSrt", true)) }
    var withSkipMedia by remember { mutableStateOf(preferences.getBoolean("exportSkipMedia", true)) }
    var playingVersion by remember { mutableStateOf<Float?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var exportedTo by remember { mutableStateOf<String?>(null) }

    fun request() = ExportRequest(
        title = title.ifBlank { suggestedTitle },
        segmentIds = segmentIds,
        withText = withText,
        withSrt = withSrt,
        withSkipMedia = withSkipMedia,
    )

    // 关闭时先取消进行中的导出
    fun close() {
        // The job's own finally also clears job, so a cancelled export leaves no stale handle.
        job?.cancel()
        job = null
        error = null
        onDismiss()
    }

    val exporter = if (AppGraph.isAudioExporterReady) AppGraph.audioExporter else null
    // 估算随“跳过媒体”开关和所选片段重算；导出器未就绪或估算失败时为 null
    val estimate by produceState<ExportEstimate?>(null, withSkipMedia, segmentIds) {
        value = if (exporter == null) null
        else runCatching { exporter.estimate(request()) }.getOrNull()
    }

    // Keeps one onClose lambda per onDismiss, so RsSheet does not get a new callback on every
    // recomposition.
    val onClose = remember(onDismiss) { { close() } }

    RsSheet(
        title = "导出 ${segmentIds.size} 段录音",
        sub = estimateLine(estimate),
        onClose = onClose,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
        ) {
            error?.let {
                Text(it, color = colors.danger, fontSize = Rs.ts.xs, modifier = Modifier.padding(bottom = 6.dp))
            }
            exportedTo?.let {
                Text("已导出：$it", color = colors.inkSoft, fontSize = Rs.ts.xs, modifier = Modifier.padding(bottom = 6.dp))
            }

            OptRow(
                checked = withText,
                title = "导出文字稿",
                sub = "转写全文",
            ) { v ->
                withText = v
                preferences.edit { putBoolean("exportText", v) }
            }
            // While hidden, withSrt keeps its saved value and is still sent in the request.
            if (withText) {
                OptRow(checked = withSrt, title = "导出 SRT 档", sub = "字幕 + 时间码") { v ->
                    withSrt = v
                    preferences.edit { putBoolean("exportSrt", v) }
                }
            }
            OptRow(
                checked = withSkipMedia,
                title = "跳过媒体声音",
                sub = "不导出播放媒体的片段",
            ) { v ->
                withSkipMedia = v
                preferences.edit { putBoolean("exportSkipMedia", v) }
            }

            Spacer(Modifier.height(6.dp))
            Button(
                onClick = {
                    if (exporter != null && job == null) {
                        error = null
                        // Captured at tap time, so the "exported" line shows the name the export
                        // started with.
                        val folder = title.ifBlank { suggestedTitle }
                        job = scope.launch {
                            try {
                                exporter.export(request())
                                exportedTo = folder
                            } catch (e: CancellationException) {
                                // Rethrown so that cancelling from close() ends quietly and sets
                                // no error text.
                                throw e
                            } catch (e: Exception) {
                                error = e.message ?: "导出失败"
                            } finally {
                                // Runs after success, failure or cancel, so the button becomes
                                // usable again.
                                job = null
                            }
                        }
                    }
                },
                enabled = exporter != null && job == null,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (job != null) "正在导出…" else "导出")
            }
        }
    }
}

@Composable
private fun OptRow(
    checked: Boolean,
    title: String,
    sub: String,
    onCheckedChange: (Boolean) -> Unit,
) {
    val colors = Rs.colors
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = Modifier
            .padding(bottom = 6.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.inkFaint, shape)
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = colors.accent),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = Rs.ts.base, fontWeight = FontWeight.Normal, color = colors.ink)
            Text(sub, fontSize = Rs.ts.xxs, fontWeight = FontWeight.Normal, color = colors.inkSoft)
        }
    }
}
