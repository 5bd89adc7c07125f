/*
 * Builds the bottom sheets for redoing, re-transcribing or merging recorded events, and for
 * following a redo job once it has started. RedoSheet reads its choices from AppGraph.redo: the
 * transcription options, the model presets and the job list all arrive as collected state. Each
 * change of scope, transcriber or preset restarts an estimate, which fills in the warnings and the
 * durations and decides whether Start is enabled. Start hands a RedoRequest to the service and
 * keeps the returned job id. From then on the same sheet shows JobBody for that job, looked up in
 * the live job list. RedoJobSheet reopens that body for a known job id.
 */
package app.garvimex.ui.redo

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.garvimex.AppGraph
import app.garvimex.redo.AsrChooser
import app.garvimex.redo.MERGE_MAX_GAP_MS
import app.garvimex.redo.RedoEstimate
import app.garvimex.redo.RedoJob
import app.garvimex.redo.RedoJobState
import app.garvimex.redo.RedoRequest
import app.garvimex.redo.RedoScope
import app.garvimex.redo.RedoService
import app.garvimex.redo.transcribes
import app.garvimex.transcribe.TranscribeSource
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.springClick

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 预估耗时的说法。 */
fun etaText(ms: Long?): String? {
    // Null means there is no estimate, and the caller then leaves the text out. The division
    // truncates to whole seconds.
    ms ?: return null
    val s = ms / 1000
    return when {
        // Anything under a second still reads as 1 second, so an estimate never shows as zero.
        s < 60 -> "约 ${s.coerceAtLeast(1)} 秒"
        // Rounds to the nearest minute: 89 s gives 119 / 60 = 1 minute and 90 s gives 120 / 60 =
        // 2. At 3599 s the result is 60 minutes, because the hour form only starts at 3600.
        s < 3600 -> "约 ${((s + 30) / 60)} 分钟"
        else -> "约 ${s / 3600} 小时 ${(s % 3600) / 60} 分"
    }
}

/**
 * Turns a yuan amount into a cost label, or null when there is no cost to show.
 */
fun costText(yuan: Double?): String? {
    yuan ?: return null
    // Anything below half a fen would print as 0.00 with two decimals, so it is shown as free
    // instead. Negative amounts land here too.
    if (yuan < 0.005) return "免费"
    return "约 ¥%.2f".format(yuan)
}

/**
 * Draws one radio-style row per transcription source, each with its own duration and cost
 * estimate. Only ready sources can be tapped.
 */
@Composable
fun AsrChoice(
    chooser: AsrChooser,
    durationMs: Long,
    selected: TranscribeSource,
    onSelect: (TranscribeSource) -> Unit,
) {
    val c = Rs.colors
    // Collected as state, so the rows are rebuilt whenever the chooser publishes a new option
    // list.
    val options by chooser.options.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (o in options) {
            // A selected source that is not ready is drawn unpicked, so the dot never marks an
            // option that cannot be used.
            val picked = o.source == selected && o.ready
            // The estimate is computed again only when the source or the duration changes. Sources
            // that are not ready get none, and their row shows the note instead.
            val estimate = remember(o.source, durationMs) {
                if (o.ready) chooser.estimate(durationMs, o.source) else null
            }
            val bg by animateColorAsState(
                if (picked) c.accentSoft else c.background,
                spring(stiffness = 400f),
                label = "asr",
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg)
                    .then(
                        if (o.ready) Modifier.springClick { onSelect(o.source) }
                        else Modifier
                    )
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (picked) c.accent else c.separator),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) {
                    if (picked) {
                        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(Color.White))
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        o.title,
                        color = if (o.ready) c.text else c.textTertiary,
                        style = RsType.body.copy(fontWeight = FontWeight.Medium),
                    )
                    // For an unready row, a missing note falls back to a default message. For a
                    // ready row, the caption joins whichever of time and cost exist; if both are
                    // null it stays blank and is hidden below.
                    val note = if (!o.ready) {
                        o.note ?: "还没配好"
                    } else {
                        // 耗时和花费
                        listOfNotNull(etaText(estimate?.etaMillis), costText(estimate?.costYuan))
                            .joinToString(" · ")
                    }
                    if (note.isNotBlank()) {
                        Text(note, color = c.textTertiary, style = RsType.caption)
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped switch with equal-width segments that reports the tapped index. The caller owns
 * the selection.
 */
@Composable
private fun Segmented(
    options: List<String>,
    selected: Int,
    onPick: (Int) -> Unit,
) {
    val c = Rs.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(c.separator.copy(alpha = if (c.isDark) 1f else 0.7f))
            .padding(3.dp),
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            val bg by animateColorAsState(
                if (on) c.card else c.card.copy(alpha = 0f),
                label = "seg",
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(bg)
                    .springClick { onPick(i) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) c.text else c.textSecondary,
                    maxLines = 1,
                    style = RsType.subhead,
                )
            }
        }
    }
}

@Composable
private fun Label(text: String) {
    Text(
        text,
        color = Rs.colors.textSecondary,
        style = RsType.caption.copy(fontWeight = FontWeight.Medium),
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * 重做 / 合并。同一个 sheet，按情况给出不同的选项。
 * @param merge 把选中的几件事合并成一件
 */
@Composable
fun RedoSheet(
    eventIds: List<Long> = emptyList(),
    segmentIds: List<Long> = emptyList(),
    merge: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Without a ready redo service the sheet closes at once and draws nothing.
    if (!AppGraph.isRedoReady) { onDismiss(); return }
    val redo = AppGraph.redo
    val c = Rs.colors
    val noEvents = eventIds.isEmpty()

    // 这次做什么：合并、只重新转写，或默认只重新整理。
    var scope by remember {
        // Merge takes priority over the empty-event case. Because remember has no keys, this only
        // sets the starting scope, and later changes of merge or eventIds do not reset it.
        mutableStateOf(
            when {
                merge -> RedoScope.Merge
                noEvents -> RedoScope.TranscribeOnly
                else -> RedoScope.DigestOnly
            }
        )
    }
    val rememberedAsr by redo.asr.lastChoice.collectAsState()
    val asrOptions by redo.asr.options.collectAsState()
    // The transcriber starts from the last remembered choice. Later changes to lastChoice do not
    // override what the user has picked in this sheet.
    var asr by remember { mutableStateOf(rememberedAsr) }
    val llmOptions by redo.llmOptions.collectAsState()
    var preset by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(llmOptions) {
        // Keeps preset pointing at a ready model. Whenever the list changes and the current preset
        // is missing or unready, it moves to the first ready one, or to null if none is ready.
        if (preset == null || llmOptions.none { it.presetId == preset && it.ready }) {
            preset = llmOptions.firstOrNull { it.ready }?.presetId
        }
    }

    // Leaves out the transcriber when the scope does not transcribe, and leaves out the model for
    // TranscribeOnly, so the service only sees the choices that scope uses.
    fun requestFor(s: RedoScope) = RedoRequest(
        eventIds = eventIds,
        segmentIds = segmentIds,
        scope = s,
        asr = if (s.transcribes) asr else null,
        llmPresetId = if (s != RedoScope.TranscribeOnly) preset else null,
    )

    // Runs again whenever scope, asr or preset changes. Any other exception becomes null, which
    // hides the estimate box and disables Start; a run cancelled by the restart writes nothing.
    val estimate by produceState<RedoEstimate?>(null, scope, asr, preset) {
        value = runCatching { redo.estimate(requestFor(scope)) }.getOrElse { if (it is CancellationException) throw it else null }
    }

    // Set only when Start is pressed. While it points at a job in the list the sheet shows that
    // job's progress instead of the form; if the job leaves the list, the form comes back.
    var jobId by remember { mutableStateOf<String?>(null) }
    val jobs by redo.jobs.collectAsState()
    val job = jobId?.let { id -> jobs.firstOrNull { it.id == id } }

    val title = when {
        merge -> "合并 ${eventIds.size} 件事"
        noEvents -> "重新转写 ${segmentIds.size} 段录音"
        else -> "重做 ${eventIds.size} 件事"
    }

    // The drag handle is hidden while a job is shown.
    RsSheet(title = title, onDismiss = onDismiss, showHandle = job == null) {
        if (job != null) {
            JobBody(redo, job, onDismissRequest = onDismiss)
            return@RsSheet
        }

        if (merge) {
            // 合并：原话不动，几件事合成一件
            Text(
                "原话不动，把这几件事合起来重新整理成一件；中间隔着的其他事不受影响",
                color = c.textSecondary,
                style = RsType.caption,
            )
        } else if (!noEvents) {
            // Only offered when events exist and this is not a merge. Index 0 maps to DigestOnly,
            // and any other scope is shown as index 1.
            Segmented(
                options = listOf("只重新整理", "重新转写并整理"),
                selected = if (scope == RedoScope.DigestOnly) 0 else 1,
                onPick = { i -> scope = if (i == 0) RedoScope.DigestOnly else RedoScope.TranscribeAndDigest },
            )
            Text(
                if (scope == RedoScope.DigestOnly) "原话不动，用选的模型把这段时间重新整理成事件"
                else "先用选的方式把录音重新转成文字，再重新整理",
                color = c.textSecondary,
                style = RsType.caption,
            )
        } else {
            Text(
                "只换原话，事件不动；转好后可以再去首页重新整理",
                color = c.textSecondary,
                style = RsType.caption,
            )
        }

        if (scope.transcribes) {
            Label("用哪个转写")
            // The row estimates use the audio length from the overall estimate, or 0 until that
            // estimate arrives.
            AsrChoice(redo.asr, estimate?.audioMs ?: 0L, asr) { asr = it }
        }

        if (scope != RedoScope.TranscribeOnly) {
            Label(if (merge) "用哪个模型合并" else "用哪个模型整理")
            // 模型列表
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (o in llmOptions) {
                    // Unlike AsrChoice, picked here does not check ready; the effect above moves
                    // preset away from unready entries.
                    val picked = o.presetId == preset
                    val bg by animateColorAsState(
                        if (picked) c.accentSoft else c.background,
                        label = "llm",
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(bg)
                            .then(
                                if (o.ready) Modifier.springClick { preset = o.presetId }
                                else Modifier
                            )
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(if (picked) c.accent else c.separator),
                            contentAlignment = androidx.compose.ui.Alignment.Center,
                        ) {
                            if (picked) {
                                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(Color.White))
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                o.title,
                                color = if (o.ready) c.text else c.textTertiary,
                                style = RsType.body.copy(fontWeight = FontWeight.Medium),
                            )
                            if (!o.ready) {
                                Text(o.note ?: "未填密钥", color = c.textTertiary, style = RsType.caption)
                            }
                        }
                    }
                }
            }
        }

        // 预估
        estimate?.let { est ->
            val lines = buildList {
                // The two expired counts differ by mode: segments when only re-transcribing,
                // events otherwise.
                if (scope.transcribes && est.expiredSegments > 0) {
                    add(
                        if (noEvents) "其中 ${est.expiredSegments} 段原声已过期，只能保留原来的文字"
                        else "其中 ${est.expiredEvents} 件事的原声已过期，只能重新整理"
                    )
                }
                if (scope != RedoScope.TranscribeOnly && est.editedEvents > 0) {
                    add("${est.editedEvents} 件事你手动改过，${if (merge) "合并" else "重做"}会覆盖你的修改")
                }
                // 合并时两件事相隔太久
                if (merge && (est.mergeGapMillis ?: 0L) >= MERGE_MAX_GAP_MS) {
                    // A null gap counts as 0 here and in the readiness check. A gap of 2_700_000
                    // ms is shown as 2_700_000 / 60_000 = 45 minutes.
                    add("有两件事相隔 ${(est.mergeGapMillis ?: 0L) / 60_000} 分钟，超过 30 分钟的不能合并")
                }
                // 合并时原话太多
                if (merge && est.mergeTooLong) {
                    add("这几件事的原话太多，一次合并不完，少选几件再试")
                }
            }
            // Merges show only the line count. Otherwise the items are joined with " · ", and the
            // "约 " prefix is stripped because "录音" and "预计" already frame the figures; for
            // example, 90_000 ms of audio becomes "录音 2 分钟".
            val info = buildList {
                if (merge) add("共 ${est.mergeLines} 句原话")
                else {
                    if (scope.transcribes && est.audioMs > 0)
                        add("录音 ${etaText(est.audioMs)?.removePrefix("约 ")}")
                    etaText(est.etaMillis)?.let { add("预计 ${it.removePrefix("约 ")}") }
                    costText(est.costYuan)?.let { add("转写 $it") }
                }
            }.joinToString(" · ")

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.background)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (info.isNotBlank()) {
                    Text(info, color = c.textSecondary, style = RsType.subhead)
                }
                for (line in lines) {
                    Text("· $line", color = c.warning, style = RsType.caption)
                }
                if (scope != RedoScope.TranscribeOnly) {
                    Text(
                        "重点和已确认、已完成的待办会保留；${if (merge) "合并" else "做"}完可以撤销",
                        color = c.textTertiary,
                        style = RsType.caption,
                    )
                }
            }
        }

        // 要转写但原声都已过期 → 没有能做的事
        val audioGone = scope.transcribes && estimate?.let {
            // True only when the scope transcribes, no audio is left and at least one segment has
            // expired. The == true turns a missing estimate into false.
            it.audioMs == 0L && it.expiredSegments > 0
        } == true
        // Start is enabled only when all of these hold: an estimate exists, a ready transcriber is
        // chosen if the scope transcribes, a preset exists unless only transcribing, some audio
        // remains, and for merges there are at least two events, an allowed gap, a length that
        // fits and more than zero lines.
        val ready = estimate != null
                && (!scope.transcribes || asr in asrOptions.filter { it.ready }.map { it.source })
                && (scope == RedoScope.TranscribeOnly || preset != null)
                && !audioGone
                && (!merge || (
                    eventIds.size >= 2
                        && estimate?.let { e ->
                            (e.mergeGapMillis ?: 0L) < MERGE_MAX_GAP_MS
                                && !e.mergeTooLong
                                && e.mergeLines > 0
                        } == true
                    ))

        // The expired-audio case takes precedence over the merge label, so that button text
        // explains why Start is disabled.
        ActionButton(
            text = when {
                audioGone -> "原声都已过期，无法重新转写"
                merge -> "合并成一件"
                else -> "开始"
            },
            kind = ActionKind.Primary,
            enabled = ready,
            onClick = {
                if (scope.transcribes) redo.asr.remember(asr)
                jobId = redo.start(requestFor(scope))
            },
        )
    }
}

/** 单独打开一个进行中/完成的任务 */
@Composable
fun RedoJobSheet(jobId: String, onDismiss: () -> Unit) {
    // Like RedoSheet, it closes at once when the service is not ready.
    if (!AppGraph.isRedoReady) { onDismiss(); return }
    val redo = AppGraph.redo
    // The job is looked up again on every change to the job list, so the body follows the job's
    // state as it advances.
    val job = redo.jobs.collectAsState().value.firstOrNull { it.id == jobId }
    if (job == null) {
        // 任务已经不在了
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    RsSheet(title = job.title, onDismiss = onDismiss) {
        JobBody(redo, job, onDismiss)
    }
}

/**
 * Shows one job according to its state: progress with cancel, result with undo, or a final
 * message. Every terminal state's button removes the job from the service before closing.
 */
@Composable
private fun JobBody(
    redo: RedoService,
    job: RedoJob,
    onDismissRequest: () -> Unit,
) {
    val c = Rs.colors
    // This scope is cancelled when the body leaves the composition, so an undo still running when
    // the sheet closes is cancelled with it.
    val scope = rememberCoroutineScope()
    // An empty string means no error, and the undo error text is only drawn when it is not empty.
    val undoError = remember { mutableStateOf("") }

    when (val s = job.state) {
        is RedoJobState.Running -> {
            Text(s.stage, color = c.text, style = RsType.body)
            // 进度条
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(androidx.compose.foundation.shape.CircleShape)
                    .background(c.accentSoft),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(s.fraction.coerceIn(0.02f, 1f))
                        .height(6.dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(c.accent),
                )
            }
            Text(
                "可以关掉面板去做别的，做完会通知你",
                color = c.textTertiary,
                style = RsType.caption,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Closes only the sheet, without calling cancel or dismiss on the service, so the
                // job keeps running.
                ActionButton(
                    "后台继续",
                    ActionKind.Secondary,
                    Modifier.weight(1f),
                    onClick = onDismissRequest,
                )
                ActionButton(
                    "取消",
                    ActionKind.Danger,
                    Modifier.weight(1f),
                    onClick = { redo.cancel(job.id) },
                )
            }
        }

        is RedoJobState.Done -> {
            Text("做好了", color = c.text, style = RsType.title)
            Text(s.summary, color = c.textSecondary, style = RsType.body)
            if (undoError.value.isNotEmpty()) Text(undoError.value, color = c.warning, style = RsType.caption)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The undo button only appears when the job says its result can be undone.
                if (s.undoable) {
                    ActionButton(
                        if (job.request.scope == RedoScope.Merge) "撤销合并" else "撤销重做",
                        ActionKind.Secondary,
                        Modifier.weight(1f),
                        onClick = {
                            // Undo runs in the composition's coroutine scope; a refused undo shows
                            // why. A merge undoes the same way as a redo.
                            scope.launch { undoJob(redo, job, undoError) }
                        },
                    )
                }
                // Dismisses the job from the service before closing the sheet, so reopening by id
                // finds nothing and closes at once.
                ActionButton(
                    "好",
                    ActionKind.Primary,
                    Modifier.weight(1f),
                    onClick = { redo.dismiss(job.id); onDismissRequest() },
                )
            }
        }

        is RedoJobState.Undone -> {
            Text("已撤销", color = c.text, style = RsType.title)
            Text("已恢复到重做前", color = c.textSecondary, style = RsType.body)
            ActionButton("好", ActionKind.Primary, onClick = { redo.dismiss(job.id); onDismissRequest() })
        }

        is RedoJobState.Failed -> {
            Text("没做成", color = c.text, style = RsType.title)
            Text(s.message, color = c.textSecondary, style = RsType.body)
            Text(
                "原来的事件和原话都没动",
                color = c.textTertiary,
                style = RsType.caption,
            )
            ActionButton("知道了", ActionKind.Primary, onClick = {
                redo.dismiss(job.id); onDismissRequest()
            })
        }

        is RedoJobState.Cancelled -> {
            Text("已取消", color = c.text, style = RsType.title)
            Text("已经重新转好的原话保留；事件没有替换", color = c.textSecondary, style = RsType.body)
            ActionButton("知道了", ActionKind.Primary, onClick = { redo.dismiss(job.id); onDismissRequest() })
        }
    }
}
