/*
 * Builds the recording export flow. A sheet lets the user name the export, pick text, subtitle and
 * media-skipping options, and see a size and time estimate. It then starts the export either as a
 * background job in AppGraph.exportJobs or, when that queue is not ready, as a coroutine in the
 * sheet's own scope. The three options and the last share choice persist in the "ui" shared
 * preferences, so each sheet opens with the previous choices. Finished files go to ExportResult,
 * which offers a preview player (MediaPlayer, SRT cues and SeekBar), saving through MediaStore,
 * and sharing through FileProvider intents or a zip. JobBody renders any job state, while
 * ExportJobSheet and ExportCapsule observe the job list so a job stays reachable after its sheet
 * closes.
 */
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
import app.garvimex.transcribe.TranscriptRepository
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextAlign
import app.garvimex.transcribe.AudioExporter
import app.garvimex.ui.theme.RsColors
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatBytes
import java.io.File
import kotlinx.coroutines.CoroutineScope
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.media.MediaPlayer
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.style.TextOverflow
import app.garvimex.ui.verify.springClick
import kotlinx.coroutines.delay
import android.media.PlaybackParams
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import app.garvimex.transcribe.ExportJob
import app.garvimex.transcribe.ExportJobState
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Folder under the public Downloads directory that saveToDownloads writes into. The saved-location
 * hint in ExportResult spells the same name out literally, so the two must change together.
 */
private const val EXPORT_DIR = "Garvimex"
/**
 * Playback rates that the preview's speed chip steps through in this order, wrapping from the last
 * back to the first.
 */
private val PREVIEW_SPEEDS = listOf(1.0f, 1.25f, 1.5f, 2.0f)

/**
 * 按与时间窗重叠最长的事件命名导出；没有重叠事件时用时间窗本身命名。
 */
fun exportTitle(events: List<MemoryEvent>, startAt: Long, endAt: Long): String {
    // Year-month-day in the device's current time zone, so the same instant can give different
    // days on devices set to different zones.
    fun day(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    // Colons become dots because safeName would otherwise turn each colon into a space.
    fun hm(ms: Long): String = formatClock(ms).replace(':', '.')

    // The comparisons are strict, so an event that ends exactly at startAt or begins exactly at
    // endAt is not an overlap.
    val hits = events.filter { it.startAt < endAt && it.endAt > startAt }
    // Overlap is clipped to the window. Example: for a 10:00–11:00 window, event A at 09:30–10:20
    // overlaps 20 minutes and B at 10:30–11:30 overlaps 30, so B wins. On a tie, the first event
    // in list order is kept.
    val main = hits.maxByOrNull { min(it.endAt, endAt) - max(it.startAt, startAt) }
    // Event titles also pass through safeName, so slashes or newlines inside them become spaces
    // and the whole title is capped at 60 characters.
    return safeName(
        when {
            main == null -> "${day(startAt)} ${hm(startAt)}-${hm(endAt)} 录音"
            // Day and time come from the chosen event's own start, which can fall before startAt.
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

/**
 * Every preference in this file lives in one private file named "ui": the three export toggles and
 * the last share kind used by ShareChooser.
 */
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
    // Opened once per sheet, and the same instance is handed to sheetContent for writes.
    val preferences = remember { prefs(context) }

    // Initialised from suggestedTitle only on first composition, so a later, different
    // suggestedTitle does not overwrite what the user typed.
    val fileName = remember { mutableStateOf(suggestedTitle) }
    // Each option starts from its persisted value and defaults to on when it was never set.
    val exportText = remember { mutableStateOf(preferences.getBoolean("exportText", true)) }
    val exportSrt = remember { mutableStateOf(preferences.getBoolean("exportSrt", true)) }
    val skipMedia = remember { mutableStateOf(preferences.getBoolean("exportSkipMedia", true)) }
    // Id of the background job started from this sheet. Once it is set, the sheet shows that job
    // instead of the generate button.
    val jobId = remember { mutableStateOf<String?>(null) }
    // Progress of a local synthesis run, in 0..1, or null when no local run is going. It is only
    // used when the job queue is unavailable.
    val progress = remember { mutableStateOf<Float?>(null) }
    // Files produced by a local run. A non-null value switches the sheet to the result view.
    val result = remember { mutableStateOf<List<File>?>(null) }
    // Coroutine of the local run, kept so that closing or cancelling can stop it.
    val generating = remember { mutableStateOf<Job?>(null) }

    // Read on every composition. Null makes the sheet show only the not-ready notice and skips
    // estimating.
    val exporter = if (AppGraph.isAudioExporterReady) AppGraph.audioExporter else null
    // 估算随“跳过媒体”开关和所选片段重算；导出器未就绪或估算失败时为 null
    val estimate = produceState<ExportEstimate?>(null, skipMedia.value, segmentIds) {
        // The keys are only skipMedia and segmentIds. The file name and the text and subtitle
        // toggles are read when the estimate runs, but changing only them does not recompute it.
        value = if (exporter == null) null
        else runCatching {
            // Built by the same helper that starts the export, from the same inputs.
            exporter.estimate(exportRequest(segmentIds, fileName, suggestedTitle, exportText, exportSrt, skipMedia))
        }.getOrNull()
    }

    // Keyed on onDismiss. The lambda reads generating and jobId through their State objects, so it
    // sees current values without being recreated.
    val onClose = remember(onDismiss) { { close(onDismiss, generating, jobId) } }

    // The subtitle stays null until an estimate exists, and remains null when the exporter is
    // missing or estimating fails.
    RsSheet(
        title = "导出 ${segmentIds.size} 段录音",
        subtitle = estimateLine(estimate.value),
        onDismiss = onClose,
    ) {
        sheetContent(
            exporter, colors, preferences, onClose, segmentIds, suggestedTitle, scope, fileName,
            exportText, exportSrt, skipMedia, jobId, progress, result, generating, estimate,
        )
    }
}

/** 按当前选项组一次导出请求；文件名留空（去掉首尾空白后）就用默认名。 */
internal fun exportRequest(
    segmentIds: List<Long>,
    title: MutableState<String>,
    suggestedTitle: String,
    withText: MutableState<Boolean>,
    withSrt: MutableState<Boolean>,
    skipMedia: MutableState<Boolean>,
): ExportRequest = ExportRequest(
    segmentIds,
    title.value.trim().ifBlank { suggestedTitle },
    withText.value,
    withSrt.value,
    skipMedia.value,
)

/** 关面板：停掉本地合成，把后台任务标记为已看过，再通知外面。 */
private fun close(onClose: () -> Unit, generating: MutableState<Job?>, jobId: MutableState<String?>) {
    // A background job is not cancelled here. Only its id, which may be null, is passed to
    // ExportUi.seen.
    generating.value?.cancel()
    ExportUi.seen(jobId.value)
    // The caller's dismiss runs last, after both state changes.
    onClose()
}

/**
 * Body of ExportSheet. All state is hoisted into the caller and passed in as State objects, so
 * this function both reads and writes it. After the name field and three options it shows exactly
 * one of: the background job, a local result, local progress or the generate button. A privacy
 * note always follows. safName is the suggested title, used as the fallback name.
 */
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
        // Returning early also hides the options, since nothing could be exported.
        return
    }

    FieldLabel("文件名")
    // Input is cut to 60 characters, the same cap safeName applies to titles.
    SheetInput(fileName.value, "录音标题", onChange = { fileName.value = it.take(60) })

    // Each toggle updates its state and persists at once with apply(), which writes
    // asynchronously.
    OptionRow("同时附上原话文字", "每句带在录音里的位置和当时时刻",
        exportText.value, onChange = { on ->
            exportText.value = on
            prefs.edit().putBoolean("exportText", on).apply()
        })
    OptionRow("字幕文件（.srt）", "和录音放一起，播放时原话跟着滚动",
        exportSrt.value, onChange = { on ->
            exportSrt.value = on
            prefs.edit().putBoolean("exportSrt", on).apply()
        })
    // Unlike the two toggles above, this one is an estimate key, so flipping it recomputes the
    // counts in the subtitle.
    OptionRow("跳过媒体片段", "电视、视频的声音不导出",
        skipMedia.value, onChange = { on ->
            skipMedia.value = on
            prefs.edit().putBoolean("exportSkipMedia", on).apply()
        })

    // Null when the job queue is not ready, which makes the generate button fall back to local
    // synthesis.
    val currentExportJobs = if (AppGraph.isExportJobsReady) AppGraph.exportJobs else null
    // The job list is collected only once a job id exists. An id that is no longer in the list
    // yields null, and the sheet falls through to the other views.
    val activeJob = jobId.value?.let { jid ->
        currentExportJobs?.jobs?.collectAsState()?.value?.firstOrNull { it.id == jid }
    }
    // Snapshots, so the checks below work on stable values.
    val currentProgress = progress.value
    val currentResult = result.value

    // 依次显示：后台导出任务、导出结果、本地合成进度，否则是生成按钮
    if (activeJob != null) {
        // Closing from the job view also cancels any local run and passes the id to ExportUi.seen,
        // like the sheet's own dismiss.
        JobBody(activeJob, onClose = { close(onClose, generating, jobId) })
    } else when {
        currentResult != null -> {
            // Same fallback as exportRequest but passed through safeName. A name of only spaces is
            // blank, so it falls back to the suggested title.
            ExportResult(currentResult, safeName(fileName.value.ifBlank { safName }))
        }

        currentProgress != null -> {
            LinearProgressIndicator(
                progress = { currentProgress },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(CircleShape),
                color = colors.accent,
                trackColor = colors.accentSoft,
            )
            // Truncates toward zero, so 0.457 shows 45%.
            Text("正在合成 ${(currentProgress * 100).toInt()}%", style = RsType.subhead,
                color = colors.textSecondary)
            // Clearing generating and progress here brings the generate button back.
            ActionButton("取消", ActionKind.Secondary, onClick = {
                generating.value?.cancel()
                generating.value = null
                progress.value = null
            })
        }

        else -> {
            val est = estimate.value
            // There is nothing to export when there is no audio and both text outputs are off, so
            // the button is disabled. With no estimate yet, est is null and the comparison is
            // false, so the button stays enabled with the audio label.
            val onlyText = est?.audioSegments == 0 && !exportText.value && !exportSrt.value
            ActionButton(
                text = if (est?.audioSegments == 0) "只导出文字" else "生成录音",
                kind = ActionKind.Primary,
                enabled = !onlyText,
                onClick = {
                    exporter.cleanup()
                    if (currentExportJobs != null) {
                        // Storing the returned id makes the next composition replace this button
                        // with JobBody.
                        jobId.value = currentExportJobs.start(
                            exportRequest(segmentIds, fileName, safName, exportText, exportSrt, skipMedia),
                        )
                    } else {
                        // Set before launching so the progress view appears at once, before the
                        // first progress report.
                        progress.value = 0f
                        generating.value = scope.launch {
                            // Done and Failed both clear the progress; a cancelled job leaves the
                            // clearing to the cancel button and `close`.
                            collectExportProgress(
                                exporter, segmentIds, fileName, safName, exportText, exportSrt, skipMedia,
                                progress, result,
                            )
                        }
                    }
                },
            )
        }
    }

    // Shown beneath every view except the not-ready notice, which returns before reaching this
    // line.
    Text(
        "录音将离开煜办，请注意他人隐私",
        style = RsType.caption, color = colors.textTertiary,
        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
    )
}

/** 估算结果的说明文字，每项一行；没有估算时为 null。 */
private fun estimateLine(e: ExportEstimate?): String? {
    if (e == null) return null
    // The first branch always adds a line, so a non-null estimate never yields an empty string.
    return buildList {
        if (e.audioSegments > 0) {
            // Example: 125_000 ms gives 2 minutes 5 seconds. 45_000 ms gives 0 minutes, so only
            // seconds are shown. Leftover milliseconds are dropped.
            val minutes = e.durationMillis / 60_000
            val seconds = e.durationMillis / 1000 % 60
            add("合成 1 个音频 · 约 ${if (minutes > 0L) "$minutes 分 " else ""}$seconds 秒 · 约 ${formatBytes(e.bytes)}")
            // Synthesis under three seconds gets no line; for example 2_999 ms adds nothing.
            if (e.etaMillis >= 3000L) {
                add("合成大约需要 ${durationWords(e.etaMillis)}")
            }
        } else {
            add("选中的内容没有录音，只导出文字")
        }
        // The remaining counts are independent, and each adds its own line only when above zero.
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

/**
 * Sends content URIs from the app's FileProvider, whose authority is the package name plus
 * ".files". getUriForFile throws for a file outside the provider's configured paths.
 */
internal fun share(context: android.content.Context, files: List<java.io.File>) {
    val uris = files.map {
        androidx.core.content.FileProvider.getUriForFile(
            context, context.packageName + ".files", it,
        )
    }.let { ArrayList(it) }
    // One file uses ACTION_SEND with a type taken from its extension. Any other count uses
    // ACTION_SEND_MULTIPLE with a wildcard type, since the files can be of different kinds.
    val intent = if (uris.size == 1)
        Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_STREAM, uris.first())
            type = mime(files.first())
        }
    else Intent(Intent.ACTION_SEND_MULTIPLE).apply {
        putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        type = "*/*"
    }
    // Lets the receiving app read the content URIs without any storage permission of its own.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK allows starting from a context that is not an Activity.
    context.startActivity(Intent.createChooser(intent, "分享录音").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The extension is compared in lower case, so REC.M4A maps like rec.m4a, and unknown extensions
 * get a wildcard type. The same table serves sharing and saveToDownloads.
 */
private fun mime(f: java.io.File): String = when (f.extension.lowercase()) {
    "txt" -> "text/plain"
    "srt" -> "application/x-subrip"
    "m4a" -> "audio/mp4"
    "zip" -> "application/zip"
    else -> "*/*"
}

@Composable private fun FieldLabel(s: String) = Text(
    s, color = Rs.colors.textSecondary, style = RsType.caption,
    modifier = Modifier.padding(top = 4.dp),
)

/**
 * One labelled toggle row. The weighted text column takes all width left after the toggle, keeping
 * the toggle at the row's end. The row holds no state; the caller stores the value passed to
 * onChange.
 */
@Composable fun OptionRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, style = RsType.body)
            Text(sub, color = c.textSecondary, style = RsType.caption)
        }
        Spacer(Modifier.width(12.dp))
        app.garvimex.ui.skills.Toggle(on, onChange)
    }
}

// Reads an SRT file into cues; any parse error yields an empty list.
private fun parseSrt(file: java.io.File?): List<Cue> {
    if (file == null || !file.exists()) return emptyList()
    return runCatching {
        // Carriage returns are dropped first so CRLF files split the same way. Blocks are
        // separated by a line holding only whitespace.
        val blocks = file.readText().replace("\r", "").split(Regex("\n\\s*\n"))
        blocks.mapNotNull { block ->
            val lines = block.trim().lines()
            // A block with no timing line, such as the empty text after a trailing blank line, is
            // skipped instead of failing.
            val arrow = lines.firstOrNull { it.contains("-->") } ?: return@mapNotNull null
            // Example: "00:00:01,000 --> 00:00:02,500" splits into a start and an end that
            // parseSrtMs trims.
            val (start, end) = arrow.split("-->")
            // Cue text is every line after the timing line, joined with spaces. A malformed time
            // in any block throws, and runCatching then empties the whole list.
            Cue(parseSrtMs(start), parseSrtMs(end),
                lines.dropWhile { !it.contains("-->") }.drop(1).joinToString(" "))
        }
    }.getOrDefault(emptyList())
}

/**
 * Parses HH:MM:SS,mmm. Example: 01:02:03,456 gives ((1*60+2)*60+3)*1000+456 = 3_723_456 ms. Fewer
 * than three colon parts or a missing comma throws, which parseSrt catches.
 */
private fun parseSrtMs(s: String): Int {
    val (h, m, rest) = s.trim().split(":")
    val (sec, ms) = rest.split(",")
    return ((h.toInt() * 60 + m.toInt()) * 60 + sec.toInt()) * 1000 + ms.toInt()
}

/**
 * Plays an exported audio file alongside its subtitles. The MediaPlayer is created and prepared
 * synchronously whenever the file changes. While playing, a 120 ms poll copies its position into
 * pos. The seek bar, time labels and cue window all derive from shown, which prefers the drag
 * fraction over the polled position. Seeks go through seekPreview so the player and pos change
 * together.
 */
@Composable
private fun PreviewPlayer(file: File, srt: File?) {
    val c = Rs.colors
    val player = remember(file) {
        // prepare() is synchronous, so the duration is known before the first frame.
        MediaPlayer().apply { setDataSource(file.absolutePath); prepare() }
    }
    // Parsed once per subtitle file. A missing or unreadable file gives no cues and hides the cue
    // window.
    val cues = remember(srt) { parseSrt(srt) }
    var playing by remember { mutableStateOf(false) }
    // Kept as a State object as well as a delegate so seekPreview can write it.
    val posState = remember { mutableStateOf(0) }
    var pos by posState
    var drag by remember { mutableStateOf<Float?>(null) }
    val speedState = remember { mutableStateOf(1f) }
    var speed by speedState
    // At least 1, so dividing by duration never divides by zero.
    val duration = remember(player) { player.duration.coerceAtLeast(1) }

    DisposableEffect(player) {
        // Ends playback state when the clip finishes, so the next tap replays it.
        player.setOnCompletionListener { playing = false }
        onDispose {
            runCatching { player.stop() }
            player.release()
            playing = false
        }
    }
    // Restarts whenever playing flips. When it turns false the effect is cancelled, so polling
    // only runs during playback.
    LaunchedEffect(playing) {
        while (playing) {
            // While the user drags, pos is left alone so the thumb follows the finger. A failed
            // position read keeps the last value.
            if (drag == null) pos = runCatching { player.currentPosition }.getOrDefault(pos)
            delay(120)
        }
    }

    // Example: dragging at 0.5 on a 90_000 ms clip shows 45_000 even though the player has not
    // moved.
    val shown = drag?.let { (it * duration).toInt() } ?: pos
    // Cues are taken in file order by start time. Before the first cue, indexOfLast gives -1,
    // which becomes 0, so the first cue is highlighted.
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
                // Keeps the active cue in the middle row where possible. With 10 cues, active 0
                // shows rows 0..2, active 5 shows 4..6 and active 9 shows 7..9. With fewer than
                // three cues, start is 0 and the missing rows stay empty.
                val start = (activeIdx - 1).coerceAtMost(cues.size - 3).coerceAtLeast(0)
                for (i in start until start + 3) {
                    val cue = cues.getOrNull(i)
                    val isActive = i == activeIdx
                    // Each of the three rows cross-fades when the cue it holds changes.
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
            seekPreview(duration, player, posState, (f * duration).toInt())
            drag = null
        } }
        // The fraction comes from shown, so during a drag the bar follows the finger rather than
        // the player.
        SeekBar(
            fraction = (shown.toFloat() / duration),
            onDrag = { drag = it },
            onDone = commitSeek,
        )
        // elapsed time on the left, total duration on the right
        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(formatTime(shown), style = RsType.caption, color = c.textTertiary, modifier = Modifier.weight(1f))
            Text(formatTime(duration), style = RsType.caption, color = c.textTertiary)
        }

        Box(Modifier.fillMaxWidth().padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // pos is read at tap time through posState, so the remembered lambda still uses
                // the current position. Example: at 10_000 ms, skipping back targets -5_000, which
                // seekPreview clamps to 0.
                val skipBack = remember(duration, player) { { seekPreview(duration, player, posState, pos - 15_000) } }
                SkipCircle(true, skipBack)
                Spacer(Modifier.width(18.dp))
                // Speed is applied after start because applyPlaybackSpeed does nothing unless the
                // player is already playing.
                val togglePlay = remember(player) { {
                    if (playing) {
                        player.pause()
                    } else {
                        player.start()
                        applyPlaybackSpeed(player, speedState)
                    }
                    playing = !playing
                } }
                PlayCircle(50.dp, playing, togglePlay)
                Spacer(Modifier.width(18.dp))
                val skipForward = remember(duration, player) { { seekPreview(duration, player, posState, pos + 15_000) } }
                SkipCircle(false, skipForward)
            }
            // Trailing zeros and then a trailing dot are stripped: 1.25 and 1.5 stay as they are,
            // while 2.0 becomes 2.
            val label = if (speed == 1f) "1×" else "${speed.toString().trimEnd('0').trimEnd('.')}×"
            val cycleSpeed = remember(player) { {
                // Advances and wraps, so 2.0 goes back to 1.0. A speed not in the list gives index
                // -1 + 1 = 0, which is 1.0. A paused player picks up the new speed on its next
                // start.
                speed = PREVIEW_SPEEDS[(PREVIEW_SPEEDS.indexOf(speed) + 1) % PREVIEW_SPEEDS.size]
                applyPlaybackSpeed(player, speedState)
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

/**
 * Disposal result that tears a preview down in a set order. The completion listener is removed
 * first so it cannot write state afterwards. Next the playing flag and the original-audio hold are
 * released. Finally stop and release run, each with failures ignored.
 */
private class PreviewOnDispose(
    private val player: MediaPlayer,
    private val previewPlaying: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        player.setOnCompletionListener(null)
        previewPlaying.value = false
        holdOriginalAudio(false)
        runCatching { player.stop() }
        runCatching { player.release() }
    }
}

// ── helpers ─────────────────────────────────────────────────────────────

internal fun holdOriginalAudio(playing: Boolean) {
    // Tells the original-audio output whether a preview is playing; does
    // nothing until that output is ready.
    if (!AppGraph.isOriginalAudioReady) return
    if (playing) AppGraph.originalAudio.beginPlayback()
    else AppGraph.originalAudio.endPlayback()
}

/** Re-apply the chosen speed to a playing MediaPlayer, with the pitch kept
 *  at 1.0. No-op if nothing is playing; failures are ignored. */
private fun applyPlaybackSpeed(player: MediaPlayer, previewSpeed: MutableState<Float>) {
    // Callers start the player before calling this, for this reason.
    if (!player.isPlaying) return
    runCatching {
        player.playbackParams = PlaybackParams().setSpeed(previewSpeed.value).setPitch(1f)
    }
}

/**
 * Clamps to 0..durationMs and stores the same value in pos, so the shown time matches the seek
 * target without waiting for the next poll. Example: 80_000 + 15_000 in an 85_000 ms clip becomes
 * 85_000.
 */
private fun seekPreview(durationMs: Int, player: MediaPlayer, previewPosition: MutableState<Int>, targetMs: Int) {
    val clamped = targetMs.coerceIn(0, durationMs)
    player.seekTo(clamped)
    previewPosition.value = clamped
}

/** Marks the preview as stopped when the player completes. */
private fun DisposableEffectScope.watchPreviewCompletion(
    player: MediaPlayer,
    previewPlaying: MutableState<Boolean>,
): DisposableEffectResult {
    // Completion clears the playing flag and releases the original-audio hold, matching what a
    // manual pause does in togglePlayback.
    player.setOnCompletionListener {
        previewPlaying.value = false
        holdOriginalAudio(false)
    }
    // The returned result performs the full teardown when the effect leaves composition.
    return PreviewOnDispose(player, previewPlaying)
}

/**
 * Flips preview playback and keeps the original-audio hold in step: pausing releases the hold
 * after pausing. Speed is applied last, once isPlaying is true.
 */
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
        applyPlaybackSpeed(player, previewSpeed)
    }
}

/**
 * Horizontal scrubber driven by a 0..1 fraction. During a drag, onDrag reports live positions and
 * onDone the committed one; a tap reports only through onDone. Width is tracked in pixels so that
 * a touch x maps to a fraction.
 */
@Composable
fun SeekBar(fraction: Float, onDrag: (Float) -> Unit, onDone: (Float) -> Unit) {
    // Tap to jump, drag to scrub. The drag's last position is passed to
    // onDone when the drag ends or is cancelled.
    val c = Rs.colors
    // Starts at 1 and never drops below 1, so at() never divides by zero before the first measure.
    var widthPx by remember { mutableStateOf(1) }
    var dragging by remember { mutableStateOf(false) }
    // The knob grows from 14 to 18 dp while dragging.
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
                // Reset on each drag start. It holds the last reported fraction so that end and
                // cancel commit the value the finger showed. Example: x = 150 on a 300 px bar
                // gives 0.5, and any negative x gives 0.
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
        // The filled part. Clamping keeps its width valid for fractions outside 0..1.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(4.dp).clip(CircleShape).background(c.accent))
        // Shifted back by half the knob width so its centre sits on the fraction. Example: 300 px
        // width, fraction 0.5 and a 42 px knob give 150 - 21 = 129 px.
        Box(
            Modifier
                .offset { IntOffset(((fraction * widthPx).toInt() - knob.toPx().toInt() / 2), 0) }
                .size(knob).clip(CircleShape).background(c.accent)
        )
    }
}

/**
 * Minutes are not wrapped into hours: 125_000 ms gives 2:05 and 3_700_000 ms gives 61:40.
 */
private fun formatTime(ms: Int): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Lets the user pick what to share when there are several files: audio, text, or all of them
 * zipped. The last choice comes from the "ui" preferences and is listed first and marked. Each tap
 * stores the new choice before sharing runs in a coroutine.
 */
@Composable
private fun ShareChooser(files: List<File>, name: String, onShared: () -> Unit = {}, onDismiss: () -> Unit) {
    // First file whose extension matches, case-insensitively.
    fun file(ext: String): File? =
        files.firstOrNull { it.extension.equals(ext, ignoreCase = true) }

    val colors = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val p = remember { prefs(context) }
    // A missing or unknown stored name makes valueOf throw, which falls back to Audio. It is read
    // once per chooser, so the mark does not move until the chooser opens again.
    val remembered = remember { runCatching { ShareKind.valueOf(p.getString("shareKind", "Audio")!!) }.getOrDefault(ShareKind.Audio) }
    val all = ShareKind.entries
    val kinds = listOf(remembered) + all.filter { it != remembered }
    // Audio and Text rows need a file with that extension, and the zip row needs more than one
    // file.
    val available = kinds.filter {
        when (it) {
            ShareKind.Audio -> file("m4a") != null
            ShareKind.Text -> file("txt") != null
            ShareKind.Zip -> files.size > 1
        }
    }
    RsSheet("分享什么？", "微信等应用一次只能收一个文件", onDismiss) {
        available.forEach { kind ->
            val selected = kind == remembered
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                    .background(if (selected) colors.accentSoft else colors.background)
                    .springClick {
                        p.edit().putString("shareKind", kind.name).apply()
                        scope.launch {
                            // A failed share is dropped without notice: onShared is not called and
                            // the sheet stays open.
                            // Audio and Text rows exist only when a matching file was found.
                            runCatching { shareChosen(kind, files, name, context, onShared, onDismiss) }
                        }
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(kind.icon, style = RsType.headline)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(kind.title, color = if (selected) colors.accent else colors.text,
                        style = RsType.body.copy(fontWeight = FontWeight.Medium))
                    Text(kind.sub, color = colors.textTertiary, style = RsType.caption)
                }
                if (selected) Text("上次", color = colors.accent, style = RsType.caption)
            }
        }
    }
}

// Packs the files into "<name>.zip" next to the first file.
internal suspend fun zip(files: List<File>, name: String): File = withContext(Dispatchers.IO) {
    // An empty list throws from first(), and an existing file with this name is overwritten.
    // Entries are flat and named by file name, so two files with the same name make putNextEntry
    // throw a ZipException.
    val out = File(files.first().parentFile, "$name.zip")
    ZipOutputStream(BufferedOutputStream(FileOutputStream(out))).use { zos ->
        files.forEach { f ->
            zos.putNextEntry(ZipEntry(f.name))
            f.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }
    out
}

/**
 * Rounds up to whole seconds with a minimum of one. Both 1 ms and 0 give 1 second. 61_001 ms gives
 * 62 seconds, shown as 1 minute 2 seconds. Minutes appear only when there is at least one.
 */
fun durationWords(ms: Long): String {
    val seconds = ((ms + 999) / 1000).coerceAtLeast(1)
    val minutes = seconds / 60
    val rest = seconds % 60
    return buildString {
        if (minutes > 0) append("$minutes 分 ")
        append("$rest 秒")
    }
}

/**
 * Shows a finished export: a preview when there is an .m4a, paired with the first .srt, then the
 * file list and the save and share buttons. onUsed runs after a direct share and is also handed to
 * the chooser and to saveExportResult.
 */
@Composable
fun ExportResult(files: List<File>, name: String, onUsed: () -> Unit = {}) {
    val c = Rs.colors
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val savedAsState = remember { mutableStateOf<String?>(null) }
    val savedAs by savedAsState
    var chooserOpen by remember { mutableStateOf(false) }
    files.firstOrNull { it.extension.equals("m4a", true) }?.also { PreviewPlayer(it, files.firstOrNull { file -> file.extension.equals("srt", true) }) }
    Text(
        "已生成：" + files.joinToString("、") { it.name },
        color = c.textTertiary,
        style = RsType.caption
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton(
            if (savedAs != null) "已保存" else "保存",
            ActionKind.Primary, Modifier.weight(1f),
            enabled = savedAs == null
        ) {
            // savedAsState is passed in whole, and the button turns disabled once its value is
            // non-null.
            scope.launch { saveExportResult(ctx, files, savedAsState, name, onUsed) }
        }
        ActionButton("分享", ActionKind.Secondary, Modifier.weight(1f)) {
            // A single file is shared directly. Several files open ShareChooser so the user can
            // pick one kind or a zip.
            if (files.size == 1) {
                share(ctx, files)
                onUsed()
            } else {
                chooserOpen = true
            }
        }
    }
    // The path wording repeats EXPORT_DIR literally, followed by the saved folder name.
    savedAs?.let { n ->
        Text(
            "在 文件管理 › 下载 › Garvimex › $n 里",
            color = c.textTertiary,
            style = RsType.caption
        )
    }
    if (chooserOpen) {
        ShareChooser(files, name, onUsed) { chooserOpen = false }
    }
}

/**
 * Renders one export job by its state and reads AppGraph.exportJobs directly, so the queue must be
 * ready; both callers check this first. Running shows progress with an estimate and lets the user
 * close or cancel. Done shows the result. Failed and Cancelled dismiss the job from the queue
 * before closing.
 */
@Composable
fun JobBody(job: ExportJob, onClose: () -> Unit) {
    val c = Rs.colors
    val exportJobs = AppGraph.exportJobs
    when (val state = job.state) {
        is ExportJobState.Running -> {
            LinearProgressIndicator(
                progress = { state.fraction },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(CircleShape),
                color = c.accent,
                trackColor = c.accentSoft,
            )
            // 进度超过 5% 后，按已用时间和进度估算剩余时间。
            val elapsed = System.currentTimeMillis() - job.startedAt
            // Example: 20_000 ms elapsed at 0.4 gives 20_000 / 0.4 * 0.6 = 30_000 ms, shown as 30
            // seconds.
            val etaMs =
                if (state.fraction > 0.05f) (elapsed / state.fraction * (1f - state.fraction)).toLong() else null
            val eta = etaMs?.let { " · 大约还要 ${durationWords(it)}" }.orEmpty()
            Text(
                "正在合成 ${(state.fraction * 100).toInt()}%$eta",
                color = c.textSecondary,
                style = RsType.subhead,
            )
            Text(
                "可以关掉面板去做别的，导出会在后台继续，完成后通知你",
                color = c.textTertiary,
                style = RsType.caption,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Closing only hides the sheet; this button does not cancel the job.
                ActionButton("后台继续", ActionKind.Primary, Modifier.weight(1f), onClick = onClose)
                ActionButton("取消导出", ActionKind.Secondary, Modifier.weight(1f), onClick = { exportJobs.cancel(job.id) })
            }
        }
        is ExportJobState.Done -> {
            val safe = safeName(job.title)
            // The sanitised job title becomes the name used for saving and sharing, and using the
            // result records the job id in ExportUi.used.
            ExportResult(state.files, safe, { ExportUi.used.add(job.id) })
        }
        is ExportJobState.Failed -> {
            Text(state.message, color = c.critical, style = RsType.subhead)
            ActionButton("知道了", ActionKind.Secondary, onClick = {
                exportJobs.dismiss(job.id)
                onClose()
            })
        }
        ExportJobState.Cancelled -> {
            Text("已取消导出", color = c.textSecondary, style = RsType.subhead)
            ActionButton("知道了", ActionKind.Secondary, onClick = {
                exportJobs.dismiss(job.id)
                onClose()
            })
        }
    }
}

/**
 * Stand-alone sheet for one background job, opened by id. If the queue is not ready, it dismisses
 * during composition. If the id is no longer in the list, it posts a notice and dismisses once
 * from a LaunchedEffect.
 */
@Composable
fun ExportJobSheet(jobId: String, onDismiss: () -> Unit) {
    if (!AppGraph.isExportJobsReady) {
        onDismiss()
        return
    }
    val jobs by AppGraph.exportJobs.jobs.collectAsState()
    val job = jobs.firstOrNull { it.id == jobId }
    if (job == null) {
        LaunchedEffect(Unit) {
            LinePlayer.notice = "这次导出的文件已清理"
            onDismiss()
        }
        return
    }
    // Passes the id to ExportUi.seen like the export sheet's close, but there is no local run to
    // cancel here.
    val close = {
        ExportUi.seen(jobId)
        onDismiss()
    }
    RsSheet(job.title, null, close) {
        JobBody(job, close)
        Text(
            "录音将离开煜办，请注意他人隐私",
            style = RsType.caption,
            color = Rs.colors.textTertiary,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}

/** 底部导出胶囊：显示最近一条导出任务的进度，完成后可点开或关闭。 */
@Composable
internal fun ExportCapsule(bottomPadding: Dp) {
    // 导出队列未就绪 → 不显
    if (!AppGraph.isExportJobsReady) return
    val colors = Rs.colors
    val jobs by AppGraph.exportJobs.jobs.collectAsState()
    // A running job takes priority over a finished one, and within each state the last in the list
    // wins. Failed or cancelled jobs give no label, which hides the capsule.
    val active = jobs.lastOrNull { it.state is ExportJobState.Running }
        ?: jobs.lastOrNull { it.state is ExportJobState.Done }
    val label = when (val s = active?.state) {
        is ExportJobState.Running -> "正在导出 ${(s.fraction * 100).toInt()}% ›"
        is ExportJobState.Done -> "导出完成 · 点此保存或分享 ›"
        else -> null
    }
    // Also hidden while any job sheet is open through ExportUi.openJob.
    val visibleNow = label != null && ExportUi.openJob == null
    // Slides in from one full capsule height below.
    AnimatedVisibility(
        visible = visibleNow,
        enter = fadeIn() + slideInVertically { it },
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = bottomPadding),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // done 态在药丸末端加 × 关闭单条；running 态只一行字。点文字打开该导出任务。
            Row(
                modifier = Modifier.clip(CircleShape).background(colors.accent),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    label.orEmpty(),
                    color = Color.White,
                    style = RsType.subhead.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier
                        .springClick {
                            // Setting ExportUi.openJob opens that job and, through visibleNow,
                            // hides the capsule meanwhile.
                            active?.let { ExportUi.openJob = it.id }
                        }
                        .padding(
                            start = 18.dp,
                            top = 10.dp,
                            bottom = 10.dp,
                            end = if (active?.state is ExportJobState.Done) 6.dp else 18.dp,
                        ),
                )
                // The close button appears only for a finished job and passes it to
                // exportJobs.dismiss.
                if (active?.state is ExportJobState.Done) {
                    Box(
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.22f))
                            .springClick { active?.let { AppGraph.exportJobs.dismiss(it.id) } },
                        contentAlignment = Alignment.Center,
                    ) { CloseIcon(Color.White) }
                }
            }
        }
    }
}

/** The first file whose extension matches [ext], case-insensitively. */
internal fun List<File>.fileWithExtension(ext: String): File? =
    firstOrNull { it.extension.equals(ext, ignoreCase = true) }

/**
 * Copies the files into 下载/[EXPORT_DIR]/<title> through MediaStore and returns the folder name
 * shown to the user. Throws when MediaStore refuses a file.
 */
internal suspend fun saveToDownloads(context: Context, files: List<File>, title: String): String =
    withContext(Dispatchers.IO) {
        // A title that is blank after sanitising uses a fixed default folder name.
        val folder = safeName(title).ifBlank { "导出" }
        val resolver = context.contentResolver
        // Each file is a separate MediaStore insert. If one fails, the exception stops the loop
        // and files already written stay in Downloads.
        files.forEach { f ->
            val values = android.content.ContentValues().apply {
                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, f.name)
                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime(f))
                put(
                    android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                    "${android.os.Environment.DIRECTORY_DOWNLOADS}/$EXPORT_DIR/$folder",
                )
            }
            // The relative path places the file in Downloads/EXPORT_DIR/folder, with the MIME type
            // from the same extension table used for sharing.
            val uri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: error("无法写入下载目录")
            // openOutputStream may return null. requireNotNull turns that into an exception inside
            // use, which accepts a null receiver.
            resolver.openOutputStream(uri).use { out ->
                requireNotNull(out) { "无法写入下载目录" }
                f.inputStream().use { it.copyTo(out) }
            }
        }
        // Returns the folder name for display, not a full path.
        folder
    }

/**
 * Exports one segment as a background job and opens its job sheet, where the result can be shared
 * or saved.
 */
internal fun shareSegmentAction(repo: TranscriptRepository, id: Long): () -> Unit = {
    if (AppGraph.isExportJobsReady) {
        // The job title is a fixed label plus the segment id. When the queue is not ready, the
        // action does nothing.
        ExportUi.openJob = AppGraph.exportJobs.start(ExportRequest(listOf(id), "录音片段 $id"))
    }
}
