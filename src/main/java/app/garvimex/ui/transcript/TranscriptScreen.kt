package app.garvimex.ui.transcript

import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.PipelineProgress
import app.garvimex.recordings.RecordingPackOptions
import app.garvimex.recordings.RecordingPackState
import app.garvimex.recordings.RecordingRange
import app.garvimex.transcribe.AndroidTranscribeSettings
import app.garvimex.transcribe.CustomEndpointMode
import app.garvimex.transcribe.MAX_INTERVAL
import app.garvimex.transcribe.MIN_INTERVAL
import app.garvimex.transcribe.RemoteModels
import app.garvimex.transcribe.SegmentTranscript
import app.garvimex.transcribe.TranscribeQueueState
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.transcribe.TranscriptRepository
import app.garvimex.transcribe.TranscriptStatus
import app.garvimex.transcribe.local.LocalBackend
import app.garvimex.ui.envsound.EnvFlaggedRow
import app.garvimex.ui.items.Choice
import app.garvimex.ui.items.Empty
import app.garvimex.ui.skills.GroupTitle
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.Toggle
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.today.ReachHereChip
import app.garvimex.ui.today.SelectBottomBar
import app.garvimex.ui.today.SelectCircle
import app.garvimex.ui.today.TimelineSelection
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.WheelTimeSheet
import app.garvimex.ui.verify.formatBytes
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.formatDuration
import app.garvimex.ui.verify.springClick
import app.garvimex.ui.voiceprint.AssignPersonDialog
import app.garvimex.ui.voiceprint.LocalVoiceprint
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

private val DAY = DateTimeFormatter.ofPattern("M月d日 EEEE")

/** The interval presets offered for transcription and digest, in minutes. */
private val INTERVALS = listOf(15, 30, 60, 120, 240)

/**
 * 原话页（也是设置里的“原话与转写”）：转写队列、转写方式和时机、用量与原声，
 * 以及某一天的原话——逐句回放、分享、多选后复制、导出或删除。
 */
@Composable
fun TranscriptScreen(bottomPadding: Dp) {
    val c = Rs.colors
    if (!AppGraph.isTranscribeReady) {
        Box(Modifier.fillMaxSize().background(c.background)) { Empty("转写还没准备好") }
        return
    }
    val repo = AppGraph.transcripts
    val settings = AppGraph.transcribeSettings as? AndroidTranscribeSettings
    val realtime = settings?.realtime?.collectAsState()?.value ?: false
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    var date by remember { mutableStateOf(LocalDate.now()) }
    var focusSegment by remember { mutableStateOf<Long?>(null) }
    // The player's "回到原话" asks for a day and the segment playing in it.
    PlayerNav.transcriptFocus?.let { (day, segmentId) ->
        LaunchedEffect(day, segmentId) {
            date = day
            focusSegment = segmentId
            PlayerNav.transcriptFocus = null
        }
    }
    val segments by remember(repo, date) {
        flow { repo.day(date).collect(TranscriptSegmentFilter<List<SegmentTranscript>>(this)) }
    }.collectAsState(initial = null)
    val items = segments.orEmpty()
    val order = items.map { it.segmentId }
    val selection = remember { TimelineSelection() }
    LaunchedEffect(order) { selection.retain(order) }
    val listState = rememberLazyListState()
    LaunchedEffect(focusSegment, items) {
        val i = items.indexOfFirst { it.segmentId == focusSegment }
        if (i >= 0) {
            // Two header items come before the segments.
            listState.animateScrollToItem(2 + i)
            focusSegment = null
        }
    }
    var exportIds by remember { mutableStateOf<List<Long>?>(null) }
    var deleteIds by remember { mutableStateOf<List<Long>?>(null) }
    // The page's top and the select bar's top in root coordinates: the cards between them are the visible ones.
    var pageTop by remember { mutableFloatStateOf(0f) }
    var barTop by remember { mutableFloatStateOf(0f) }

    Box(Modifier.fillMaxSize().background(c.background).onGloballyPositioned { pageTop = it.boundsInRoot().top }) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomPadding + 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item("queue") { QueueCard(repo) }
            item("day") {
                Column {
                    DayRow(date) { date = it; selection.exit() }
                    EnvFlaggedRow(date)
                    InlinePlayer(Modifier.padding(top = 10.dp))
                }
            }
            if (segments != null && items.isEmpty()) item("empty") { Empty("这一天还没有原话") }
            items(
                items.size,
                key = TranscriptItemKey({ it.segmentId }, items),
                contentType = TranscriptItemContentType({ it.status }, items),
            ) { i -> TranscriptSegmentItem(items, date, selection, realtime, repo, order).invoke(this, i) }
            item("settings") { TranscribeSettingsCard(settings) }
        }
        SelectBottomBar(
            selection = selection,
            order = order,
            bottomPadding = bottomPadding,
            onTop = { barTop = it },
            onRedo = {
                selection.ids.forEach(repo::retrySegment)
                selection.exit()
            },
            onCopy = {
                val text = items.filter { it.segmentId in selection.ids }
                    .flatMap { it.lines }
                    .joinToString("\n") { "${formatClock(it.startAt)} ${it.text}" }
                clipboard.setText(AnnotatedString(text))
                LinePlayer.notice = "已复制 ${selection.ids.size} 段原话"
                selection.exit()
            },
            onDelete = { deleteIds = order.filter { it in selection.ids } },
            onExport = { exportIds = order.filter { it in selection.ids } },
        )
        val reach = if (selection.active) selection.reachTarget(order, pageTop, barTop) else null
        val anchorAt = selection.anchor?.let(order::indexOf) ?: -1
        ReachHereChip(reach, selection, pageTop, upward = reach != null && order.indexOf(reach) < anchorAt) { selection.rangeTo(it, order) }
    }
    exportIds?.let { ids ->
        val picked = items.filter { it.segmentId in ids }
        val from = picked.minOfOrNull { it.startAt } ?: 0L
        val to = picked.maxOfOrNull { it.endAt } ?: 0L
        val events by produceState(emptyList(), date) {
            if (AppGraph.isMemoryReady) AppGraph.memory.events(date).collect { value = it }
        }
        ExportSheet(ids, exportTitle(events, from, to)) { exportIds = null; selection.exit() }
    }
    deleteIds?.let { ids ->
        DeleteSegmentsSheet(ids) { deleted ->
            deleteIds = null
            if (deleted) selection.exit()
        }
    }
    LaunchedEffect(LinePlayer.notice) {
        LinePlayer.notice?.let {
            android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show()
            LinePlayer.notice = null
        }
    }
}

/** The queue at a glance, with run / retry / dismiss for failed segments. */
@Composable
private fun QueueCard(repo: TranscriptRepository) {
    val c = Rs.colors
    val q: TranscribeQueueState by repo.queue.collectAsState()
    val pipeline by PipelineProgress.state.collectAsState()
    RsCard {
        Text("原话", style = RsType.title, color = c.text)
        Text(
            when {
                q.running && q.runTotal > 0 -> "正在转写 ${q.runDone}/${q.runTotal} 段"
                q.running -> "正在转写"
                q.failed > 0 -> "${q.failed} 段没转成" + (q.lastError?.let { "：$it" } ?: "")
                q.pending > 0 -> "${q.pending} 段待转" + (q.nextRunAt?.let { " · ${formatClock(it)} 转" } ?: "")
                else -> "都转完了"
            } + " · 今天用了 ${formatDuration(q.usedSecondsToday * 1000, false)}",
            style = RsType.caption,
            color = if (q.failed > 0) c.warning else c.textSecondary,
        )
        // The pipeline's stage as it runs: 排队中 · 等网络连上后开始, 识别说话人 2/5, ...
        pipeline.stage?.let { stage ->
            Text(
                stage.title + (if (pipeline.total > 0) " ${pipeline.done}/${pipeline.total}" else "") +
                    (pipeline.detail?.let { " · $it" } ?: ""),
                style = RsType.caption,
                color = c.accent,
            )
        }
        AnimatedVisibility(q.running, content = ComposableSingletonsTranscriptScreenKt.progressSweepContent)
        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ActionButton("现在转写", ActionKind.Primary, Modifier.weight(1f), enabled = !q.running) { repo.runNow() }
            if (q.failed > 0) {
                ActionButton("重试失败", ActionKind.Secondary, Modifier.weight(1f)) { repo.retryFailed() }
                ActionButton("不转了", ActionKind.Secondary, Modifier.weight(1f)) { repo.ignoreFailed() }
            }
        }
    }
}

/** Previous / next day around the shown date; the future is not offered. */
@Composable
private fun DayRow(date: LocalDate, onPick: (LocalDate) -> Unit) {
    val c = Rs.colors
    val today = LocalDate.now()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("‹", style = RsType.title, color = c.accent, modifier = Modifier.springClick { onPick(date.minusDays(1)) }.padding(horizontal = 12.dp))
        Text(
            if (date == today) "今天 · " + date.format(DAY) else date.format(DAY),
            style = RsType.headline, color = c.text, modifier = Modifier.weight(1f),
        )
        if (date < today) {
            Text("›", style = RsType.title, color = c.accent, modifier = Modifier.springClick { onPick(date.plusDays(1)) }.padding(horizontal = 12.dp))
        }
    }
}

/** How segments are transcribed and when, plus class mode and the usage rows. */
@Composable
private fun TranscribeSettingsCard(settings: AndroidTranscribeSettings?) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    RsCard {
        GroupTitle("转写方式")
        if (settings == null) {
            Text("转写设置还没准备好", style = RsType.caption, color = c.textTertiary)
            return@RsCard
        }
        val source by settings.source.collectAsState()
        val ready by settings.ready.collectAsState()
        Segments(TranscribeSource.entries.map { it.title }, TranscribeSource.entries.indexOf(source)) {
            settings.setSource(TranscribeSource.entries[it])
        }
        Spacer(Modifier.height(10.dp))
        when (source) {
            TranscribeSource.Doubao -> KeyRow(settings, ready)
            TranscribeSource.Local -> LocalRows(settings)
            TranscribeSource.Custom -> CustomRows(settings)
        }
        val testing = remember { mutableStateOf(false) }
        val testResult = remember { mutableStateOf<Result<String>?>(null) }
        if (source != TranscribeSource.Local) {
            ActionButton(if (testing.value) "正在测试…" else "测试连接", ActionKind.Secondary, enabled = ready && !testing.value) {
                testing.value = true
                val result = mutableStateOf(Result.success(""))
                scope.launch {
                    runSettingsTest(settings, result, testing)
                    testResult.value = result.value
                }
            }
            testResult.value?.let { r ->
                Text(
                    r.fold({ "连上了：$it" }, { "没连上：${it.message ?: "未知原因"}" }),
                    style = RsType.caption, color = if (r.isSuccess) c.good else c.warning,
                )
            }
        }

        GroupTitle("什么时候转")
        val realtime by settings.realtime.collectAsState()
        val interval by settings.intervalMinutes.collectAsState()
        val wifiOnly by settings.wifiOnly.collectAsState()
        SwitchRow("说完就转", "录完一段马上转写，耗电和流量多一些", realtime, settings::setRealtime)
        if (!realtime) IntervalChoice(interval, setMinutes = settings::setIntervalMinutes)
        SwitchRow("只在 Wi-Fi 下转", "用移动网络时先攒着", wifiOnly, settings::setWifiOnly)

        if (AppGraph.isAsrSpeedReady) {
            val speed = AppGraph.asrSpeed
            val separate by speed.separateSpeakers.collectAsState()
            val classMode by speed.classMode.collectAsState()
            if (separate) {
                GroupTitle("课堂模式")
                Text(
                    classModeLine(classMode, System.currentTimeMillis()),
                    style = RsType.caption, color = if (classMode.enabled) c.accent else c.textTertiary,
                )
                ClassModePicker(classMode, speed)
            }
        }
        ComposableSingletonsTranscriptScreenKt.usageRows()
    }
}

@Composable
private fun KeyRow(settings: AndroidTranscribeSettings, hasKey: Boolean) {
    var key by remember { mutableStateOf("") }
    SheetInput(key, if (hasKey) "已填密钥，重新填写会替换" else "豆包语音的访问密钥") { key = it.trim() }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton("保存", ActionKind.Primary, Modifier.weight(1f), enabled = key.isNotEmpty()) {
            settings.saveKey(key)
            key = ""
        }
        if (hasKey) ActionButton("清除", ActionKind.Secondary, Modifier.weight(1f)) { settings.clearKey() }
    }
}

@Composable
private fun LocalRows(settings: AndroidTranscribeSettings) {
    val c = Rs.colors
    val backend by settings.backend.collectAsState()
    val language by settings.language.collectAsState()
    val revision by settings.modelRevision.collectAsState()
    Segments(LocalBackend.entries.map { it.title }, LocalBackend.entries.indexOf(backend)) {
        settings.setBackend(LocalBackend.entries[it])
    }
    val modelReady = remember(backend, revision) { settings.modelReady(backend) }
    Text(
        if (modelReady) "模型已就绪，录音不出手机" else settings.localStatus.ifBlank { "模型还没下载" },
        style = RsType.caption, color = if (modelReady) c.good else c.textSecondary,
        modifier = Modifier.padding(vertical = 6.dp),
    )
    if (!modelReady) ActionButton("下载模型", ActionKind.Primary) { settings.download(backend) }
    LocalLanguageChoice(language, settings::setLanguage)
}

@Composable
private fun CustomRows(settings: AndroidTranscribeSettings) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    var endpoint by remember { mutableStateOf(settings.customEndpoint) }
    var model by remember { mutableStateOf(settings.customModel) }
    var key by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf(settings.customEndpointMode) }
    var models by remember { mutableStateOf<Result<RemoteModels>?>(null) }
    var saveError by remember { mutableStateOf<String?>(null) }
    val customPrompt by settings.customPrompt.collectAsState()
    val fetch = remember(settings) { fetchModelsAction(settings) }
    val save = remember(settings) { saveCustomWithModeAction(settings) }
    SheetInput(endpoint, "接口地址") { endpoint = it.trim() }
    Segments(CustomEndpointMode.entries.map { it.title }, CustomEndpointMode.entries.indexOf(mode)) {
        mode = CustomEndpointMode.entries[it]
    }
    Text(mode.hint, style = RsType.caption, color = c.textTertiary)
    SheetInput(key, "访问密钥（不改就留空）") { key = it.trim() }
    SheetInput(model, "模型") { model = it.trim() }
    models?.let { r ->
        r.onSuccess { m ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                m.ids.take(4).forEach { id -> Choice(id, id == model) { model = id } }
            }
        }.onFailure { Text("取不到模型列表：${it.message}", style = RsType.caption, color = c.warning) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton("取模型列表", ActionKind.Secondary, Modifier.weight(1f), enabled = endpoint.isNotEmpty()) {
            scope.launch { models = runCatching { fetch(endpoint, key) } }
        }
        ActionButton("保存", ActionKind.Primary, Modifier.weight(1f), enabled = endpoint.isNotEmpty() && model.isNotEmpty()) {
            saveError = try { save(endpoint, model, key, mode); key = ""; null } catch (e: IllegalArgumentException) { e.message }
        }
    }
    saveError?.let { Text(it, style = RsType.caption, color = c.warning) }
    SwitchRow("带上热词提示", "把热词作为提示词一起发给接口", customPrompt, customPromptToggleAction(settings))
}

@Composable
private fun SwitchRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val c = Rs.colors
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = RsType.body, color = c.text)
            Text(sub, style = RsType.caption, color = c.textTertiary)
        }
        Toggle(on, onChange)
    }
}

/** Interval presets for a periodic run; the value is clamped to the allowed range by the setter. */
@Composable
fun IntervalChoice(minutes: Int, setMinutes: (Int) -> Unit) {
    val options = INTERVALS.filter { it in MIN_INTERVAL..MAX_INTERVAL }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        options.forEach { m ->
            Choice(if (m < 60) "$m 分钟" else "${m / 60} 小时", m == minutes) { setMinutes(m) }
        }
    }
}

/** One end of a time range: a date (between [min] and [max]) and a time of day. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RangeEnd(
    label: String,
    date: LocalDate,
    time: LocalTime,
    min: LocalDate,
    max: LocalDate,
    onChange: (LocalDate, LocalTime) -> Unit,
) {
    val c = Rs.colors
    var pickDate by remember { mutableStateOf(false) }
    var pickTime by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = RsType.subhead, color = c.textSecondary, modifier = Modifier.width(28.dp))
        Choice(date.format(DateTimeFormatter.ofPattern("M月d日")), false) { pickDate = true }
        Spacer(Modifier.width(8.dp))
        Choice("%02d:%02d".format(time.hour, time.minute), false) { pickTime = true }
    }
    if (pickDate) {
        // The picker's days are UTC midnights, so dates convert in UTC both ways.
        fun millis(d: LocalDate) = d.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val state = rememberDatePickerState(
            initialSelectedDateMillis = millis(date),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis in millis(min)..millis(max)
            },
        )
        DatePickerDialog(
            onDismissRequest = { pickDate = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate(), time) }
                    pickDate = false
                }) { Text("好", color = c.accent) }
            },
            dismissButton = { TextButton(onClick = { pickDate = false }) { Text("取消", color = c.textSecondary) } },
        ) { DatePicker(state = state) }
    }
    if (pickTime) {
        WheelTimeSheet("${label}几点", time.hour * 60 + time.minute, onDismiss = { pickTime = false }) { m ->
            onChange(date, LocalTime.of(m / 60, m % 60))
            pickTime = false
        }
    }
}

/** An indeterminate bar that sweeps while work runs. */
@Composable
fun ProgressSweep(modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        modifier = modifier.clip(CircleShape),
        color = Rs.colors.accent,
        trackColor = Rs.colors.accentSoft,
    )
}

/**
 * One recorded segment: its time, state and lines. A tap on a line plays from there on through the
 * day, a long press asks who said it; while selecting, the card toggles instead.
 */
@Composable
fun SegmentCard(
    item: SegmentTranscript,
    modifier: Modifier,
    realtime: Boolean,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onTranscribeAnyway: () -> Unit,
    selected: Boolean?,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    val c = Rs.colors
    val context = LocalContext.current
    val source = LocalPlaySource.current
    val voiceprint = LocalVoiceprint.current
    var naming by remember { mutableStateOf<TranscriptLine?>(null) }
    if (voiceprint != null) naming?.let { line -> AssignPersonDialog(voiceprint, line.id, line.text) { naming = null } }
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.card)
            .combinedClickable(onClick = { if (selected != null) onClick() }, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selected != null) {
                SelectCircle(selected)
                Spacer(Modifier.width(10.dp))
            }
            Text(
                "${formatClock(item.startAt)}–${formatClock(item.endAt)} · ${formatDuration(item.endAt - item.startAt)}",
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.textSecondary,
                modifier = Modifier.weight(1f),
            )
            if (item.audioAvailable && selected == null) {
                Text("分享", style = RsType.caption, color = c.accent, modifier = Modifier.springClick(onShare).padding(4.dp))
            }
        }
        when (item.status) {
            TranscriptStatus.Done -> item.lines.forEachIndexed { i, line ->
                val playing = LinePlayer.currentLineId == line.id
                Row(
                    Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (playing) c.accentSoft else c.card)
                        .combinedClickable(
                            onClick = { if (selected != null) onClick() else LinePlayer.play(context, item.lines, i, source) },
                            // "这是谁": outside selection a long press names the line's speaker.
                            onLongClick = { if (selected == null && voiceprint != null) naming = line else onLongClick() },
                        ),
                ) {
                    Text(formatClock(line.startAt), style = RsType.caption, color = c.textTertiary, modifier = Modifier.width(44.dp))
                    Column(Modifier.weight(1f)) {
                        (line.speakerName ?: line.speakerTag)?.let {
                            Text(it, style = RsType.caption, color = c.accent)
                        }
                        Text(line.text, style = RsType.body, color = c.text)
                    }
                }
            }
            TranscriptStatus.Failed -> {
                Text("没转成" + (item.error?.let { "：$it" } ?: ""), style = RsType.caption, color = c.warning)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ActionButton("重试", ActionKind.Primary, Modifier.weight(1f), onClick = onRetry)
                    ActionButton("删除", ActionKind.Danger, Modifier.weight(1f), onClick = onDelete)
                }
            }
            TranscriptStatus.Pending -> Text(if (realtime) "马上转写" else "等下一轮转写", style = RsType.caption, color = c.textTertiary)
            TranscriptStatus.Running -> Text("正在转写…", style = RsType.caption, color = c.accent)
            TranscriptStatus.SkippedPlayback -> {
                Text("当时在放媒体，没有转写", style = RsType.caption, color = c.textTertiary)
                if (item.audioAvailable) {
                    ActionButton("仍然转写", ActionKind.Secondary, Modifier.padding(top = 8.dp), onClick = onTranscribeAnyway)
                }
            }
            TranscriptStatus.Empty, TranscriptStatus.Quiet -> Text("没有听到说话", style = RsType.caption, color = c.textTertiary)
            TranscriptStatus.Abandoned -> Text("已放弃转写", style = RsType.caption, color = c.textTertiary)
        }
    }
}

/** Confirms deleting the chosen segments; [onDone] gets whether they were deleted. */
@Composable
private fun DeleteSegmentsSheet(ids: List<Long>, onDone: (Boolean) -> Unit) {
    val c = Rs.colors
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    RsSheet("删除 ${ids.size} 段录音？", "录音、原话和由它们整理出的内容一起删除，无法恢复。", { if (!busy.value) onDone(false) }) {
        failure.value?.let { Text(it, style = RsType.subhead, color = c.critical) }
        ActionButton(if (busy.value) "正在删除…" else "删除", ActionKind.Danger, enabled = !busy.value && AppGraph.isSegmentDeleterReady) {
            busy.value = true
            failure.value = null
            scope.launch {
                confirmDeleteSegments({ AppGraph.segmentDeleter.deleteSegments(ids); onDone(true) }, failure, busy)
            }
        }
        ActionButton("取消", ActionKind.Secondary, enabled = !busy.value) { onDone(false) }
    }
}

/** Packs the recordings of a time range into one zip to share. */
@Composable
fun RecordingPackRow() {
    if (!AppGraph.isRecordingPackerReady) return
    val packer = AppGraph.recordingPacker
    val current by packer.current.collectAsState()
    var open by remember { mutableStateOf(false) }
    SettingLine(
        "打包录音",
        when (val s = current?.second) {
            is RecordingPackState.Running -> "正在打包 ${(s.fraction * 100).toInt()}%"
            is RecordingPackState.Done -> "已打包 ${s.segments} 段"
            else -> "按时间范围打包成一个文件"
        },
    ) { open = true }
    if (open) RecordingPackSheet { open = false }
}

@Composable
private fun RecordingPackSheet(onDismiss: () -> Unit) {
    val c = Rs.colors
    val context = LocalContext.current
    val packer = AppGraph.recordingPacker
    val today = LocalDate.now()
    var range by remember { mutableStateOf(RecordingRange(today, today, LocalTime.MIN, LocalTime.of(23, 59))) }
    var options by remember { mutableStateOf(RecordingPackOptions()) }
    val current by packer.current.collectAsState()
    val estimate by produceState<String?>(null, range, options) {
        value = null
        value = runCatching { packer.estimate(range, options) }.fold(
            { e -> if (e.segments == 0) "这段时间没有录音" else "${e.days} 天 · ${e.segments} 段 · ${formatDuration(e.audioMs, false)} · 约 ${formatBytes(e.bytes)}" },
            { "估算失败：${it.message}" },
        )
    }
    RsSheet("打包录音", estimate ?: "正在估算…", onDismiss) {
        RangeEnd("从", range.from, range.fromTime, today.minusYears(1), today) { d, t -> range = range.copy(from = d, fromTime = t) }
        RangeEnd("到", range.to, range.toTime, today.minusYears(1), today) { d, t -> range = range.copy(to = d, toTime = t) }
        SwitchRow("附上原话文字", "每段录音旁放一份原话", options.withText) { options = options.copy(withText = it) }
        SwitchRow("跳过媒体片段", "电视、视频的声音不打包", options.skipMedia) { options = options.copy(skipMedia = it) }
        when (val s = current?.second) {
            is RecordingPackState.Running -> {
                LinearProgressIndicator(progress = { s.fraction }, modifier = Modifier.fillMaxWidth().clip(CircleShape), color = c.accent, trackColor = c.accentSoft)
                Text("${s.done}/${s.total} 段", style = RsType.caption, color = c.textSecondary)
                ActionButton("取消打包", ActionKind.Secondary) { current?.first?.let(packer::cancel) }
            }
            is RecordingPackState.Done -> {
                Text("${s.name} · ${formatBytes(s.bytes)}", style = RsType.caption, color = c.textSecondary)
                ActionButton("分享", ActionKind.Primary) {
                    val id = current?.first ?: return@ActionButton
                    val send = Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, packer.shareUri(id))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(send, "分享录音").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            is RecordingPackState.Failed -> Text(s.message, style = RsType.caption, color = c.warning)
            else -> Unit
        }
        if (current?.second !is RecordingPackState.Running) {
            ActionButton("开始打包", ActionKind.Primary, enabled = range.startMillis() <= range.endMillis()) {
                packer.start(range, options)
            }
        }
    }
}
