package app.garvimex.ui.today

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.AndroidDigestSettings
import app.garvimex.digest.DigestProgress
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.importer.ImportRecord
import app.garvimex.skills.SkillCard
import app.garvimex.things.ThingRecord
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.importer.importAndReport
import app.garvimex.ui.items.EditItemSheet
import app.garvimex.ui.items.dayLines
import app.garvimex.ui.redo.RedoSheet
import app.garvimex.ui.settings.CrashNotice
import app.garvimex.ui.skills.SkillCardSheet
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.transcript.ExportSheet
import app.garvimex.ui.transcript.PlayerNav
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.formatClock
import app.garvimex.ui.verify.springClick
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * 今天：上手清单、待确认、今日节奏、现在整理，再往下是按时段分组的时间线。
 * 时间线上左滑标重点、右滑删除（可撤销），长按进入多选。
 */
@Composable
fun TodayScreen(bottomPadding: Dp) {
    val c = Rs.colors
    if (!AppGraph.isMemoryReady) {
        Box(Modifier.fillMaxSize().background(c.background)) { EmptyNotice("整理还没准备好") }
        return
    }
    val memory = AppGraph.memory
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val today = remember { LocalDate.now() }

    val events by remember(memory) { memory.events(today) }.collectAsState(initial = null)
    val allEvents = events.orEmpty()
    val lines by produceState(emptyList<TranscriptLine>()) {
        if (AppGraph.isTranscribeReady) AppGraph.transcripts.day(today).collect { value = dayLines(it) }
    }
    val cards by remember { if (AppGraph.isSkillsReady) AppGraph.skills.cards(today) else flowOf(emptyList()) }
        .collectAsState(initial = emptyList())
    val imports by remember { if (AppGraph.isImportKindsReady) AppGraph.importKinds.records(today) else flowOf(emptyList()) }
        .collectAsState(initial = emptyList())
    val pendingItems by remember(memory) { memory.pendingItems() }.collectAsState(initial = emptyList())
    val pendingThings by remember { if (AppGraph.isThingsReady) AppGraph.things.pending() else flowOf(emptyList()) }
        .collectAsState(initial = emptyList())
    val pending: List<Any> = pendingItems + pendingThings
    val hasKey = AppGraph.digestSettings.hasKey.collectAsState()
    val settingsOpen = remember { mutableStateOf(false) }
    // The banner stays while files wait, run or end in an error, not only while they wait for 开始导入.
    val importing = AppGraph.isImporterReady && AppGraph.importer.let { importer ->
        val progress by importer.progress.collectAsState()
        importer.pending.collectAsState().value.isNotEmpty() || progress.running || progress.queued > 0 || progress.error != null
    }

    var filter by remember { mutableStateOf<TimelineFilter>(TimelineFilter.All) }
    val shown = if (filter == TimelineFilter.All) allEvents else allEvents.filter { filter.matches(it) }
    val groups = remember(shown, cards, imports, filter) { timelineGroups(shown, if (filter == TimelineFilter.All) cards else emptyList(), imports, allEvents) }
    val order = shown.sortedByDescending { it.startAt }.map { it.id }
    val rhythmShown = allEvents.isNotEmpty() || lines.isNotEmpty()

    val selection = remember { TimelineSelection() }
    LaunchedEffect(order) { selection.retain(order) }
    val opened = remember { mutableStateOf<MemoryEvent?>(null) }
    val openedCard = remember { mutableStateOf<SkillCard?>(null) }
    val openedImport = remember { mutableStateOf<Long?>(null) }
    val openedItem = remember { mutableStateOf<MemoryItem?>(null) }
    val openedThingRecord = remember { mutableStateOf<ThingRecord?>(null) }
    var peopleOpen by remember { mutableStateOf(false) }
    var meetingsOpen by remember { mutableStateOf<List<SkillCard>?>(null) }
    var listenOpen by remember { mutableStateOf(false) }
    var copyOpen by remember { mutableStateOf<List<MemoryEvent>?>(null) }
    var redo by remember { mutableStateOf<Pair<List<Long>, Boolean>?>(null) }
    val homeExport = remember { mutableStateOf<Pair<List<Long>, String>?>(null) }
    val batchDeleting = remember { mutableStateOf<List<Long>?>(null) }
    val deleteProgress = remember { mutableStateOf<Int?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val deleteNow: (MemoryEvent) -> Unit = remember(memory) {
        { e -> scope.launch(block = RememberDeleteEventLambda(memory, e, context)) }
    }
    // An import record picked on the timeline opens in the shell's import sheet.
    LaunchedEffect(openedImport.value) {
        openedImport.value?.let { PlayerNav.openImport = it; openedImport.value = null }
    }

    // The page's top and the select bar's top in root coordinates: the rows between them are the visible ones.
    var pageTop by remember { mutableFloatStateOf(0f) }
    var barTop by remember { mutableFloatStateOf(0f) }
    Box(Modifier.fillMaxSize().background(c.background).onGloballyPositioned { pageTop = it.boundsInRoot().top }) {
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = bottomPadding + 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item("head") {
                Column {
                    TodayHeader(today) { listenOpen = true }
                    CrashNotice(topGap = 12.dp)
                }
            }
            item("checklist") {
                if (AppGraph.isReady) StartChecklist(AppGraph.capture, hasKey.value)
            }
            if (importing) item("import", content = ComposableSingletonsTodayScreenKt.importBanner)
            if (settingsOpen.value || !hasKey.value) item("model") {
                (AppGraph.digestSettings as? AndroidDigestSettings)?.let { ModelCard(it) }
            }
            if (pending.isNotEmpty()) item("pending") {
                Column {
                    Text("待确认 ${pending.size}", style = RsType.headline, color = c.text, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(
                            pending.size,
                            key = ItemKeyLookup({ if (it is MemoryItem) "i${it.id}" else "t${(it as ThingRecord).id}" }, pending),
                            contentType = ItemContentTypeLookup({ it::class.simpleName }, pending),
                        ) { index ->
                            TodayScreenItemContent(
                                pending, 260f, memory, AppGraph.things, openedItem, openedThingRecord,
                            ).invoke(this, index)
                        }
                    }
                }
            }
            if (rhythmShown) item("rhythm") {
                RhythmCard(
                    events = allEvents, lines = lines, date = today, pendingSegments = 0,
                    onFilter = { f ->
                        filter = f
                        scope.launch { scrollToTimeline(listState, rhythmShown, importing, pending.size, settingsOpen, hasKey) }
                    },
                    onHour = { h ->
                        val groupIndex = groups.indexOfFirst { (part, _) -> part == partOfDay(today.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) }
                        scope.launch { scrollToTimelineOffset(listState, groupIndex + 1, rhythmShown, importing, pending.size, settingsOpen, hasKey) }
                    },
                    onOpen = { opened.value = it },
                    onPeople = { peopleOpen = true },
                    meetings = cards.filter { it.skillId == "meeting" },
                    onMeetings = { meetingsOpen = it },
                    onEnv = { span ->
                        fun hour(h: Int) = today.atStartOfDay(ZoneId.systemDefault()).plusHours(h.toLong()).toInstant().toEpochMilli()
                        filter = TimelineFilter.Env(span.tag.title, hour(span.from), hour(span.to + 1))
                        scope.launch { timelineScrollJob(listState, rhythmShown, importing, pending.size, settingsOpen, hasKey) }
                    },
                )
            }
            item("digest") { DigestRow(memory, hasKey.value, settingsOpen) }
            item("timeline") {
                Column {
                    Text("时间线  ${shown.size} 件事", style = RsType.headline, color = c.text, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                    FilterChips(timelineFilters(allEvents, filter, cards.count { it.skillId == "meeting" }), filter) { filter = it }
                    if (events != null && shown.isEmpty()) {
                        EmptyNotice(if (filter == TimelineFilter.All) "今天还没有整理出的事，说过的话会按时整理到这里" else "今天没有“${filter.label}”的事")
                    }
                }
            }
            items(
                groups.size,
                key = ItemKeyLookup({ it.first }, groups),
            ) { i -> TimelineItemContent(groups, memory, deleteNow, selection, order, openedCard, openedImport, opened).invoke(this, i) }
        }
        SelectBottomBar(
            selection = selection,
            order = order,
            bottomPadding = bottomPadding,
            onTop = { barTop = it },
            onRedo = { redo = selection.ids.toList() to false },
            onCopy = { copyOpen = allEvents.filter { it.id in selection.ids } },
            onDelete = { batchDeleting.value = order.filter { it in selection.ids } },
            onExport = {
                val evs = allEvents.filter { it.id in selection.ids }
                if (evs.isNotEmpty()) scope.launch(block = HomeExportLoader(evs, memory, homeExport))
            },
            onMerge = { redo = selection.ids.toList() to true },
        )
        val reach = if (selection.active) selection.reachTarget(order, pageTop, barTop) else null
        val anchorAt = selection.anchor?.let(order::indexOf) ?: -1
        ReachHereChip(reach, selection, pageTop, upward = reach != null && order.indexOf(reach) < anchorAt) { selection.rangeTo(it, order) }
    }

    opened.value?.let { EventSheet(it, memory) { opened.value = null } }
    openedCard.value?.let { card -> if (AppGraph.isSkillsReady) SkillCardSheet(card, AppGraph.skills) { openedCard.value = null } }
    openedItem.value?.let { item -> EditItemSheet(item, memory) { openedItem.value = null } }
    if (listenOpen && AppGraph.isReady) ListenSheet(AppGraph.capture) { listenOpen = false }
    if (peopleOpen) PeopleSheet(allEvents, { name ->
        filter = TimelineFilter.Person(name)
        peopleOpen = false
        scope.launch { scrollToTimelineAlt(listState, rhythmShown, importing, pending.size, settingsOpen, hasKey) }
    }) { peopleOpen = false }
    meetingsOpen?.let { list -> MeetingsSheet(list, { openedCard.value = it; meetingsOpen = null }) { meetingsOpen = null } }
    copyOpen?.let { evs ->
        CopySheet(evs, memory, { text -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); selection.exit() }) { copyOpen = null }
    }
    redo?.let { (ids, merge) -> RedoSheet(eventIds = ids, merge = merge) { redo = null; selection.exit() } }
    homeExport.value?.let { (ids, title) -> ExportSheet(ids, title) { homeExport.value = null; selection.exit() } }
    batchDeleting.value?.let { ids ->
        BatchDeleteSheet(
            count = ids.size,
            progress = deleteProgress.value,
            error = deleteError.value,
            onConfirm = { scope.launch { batchDelete(ids, selection, deleteProgress, batchDeleting, deleteError) } },
        ) {
            batchDeleting.value = null
            deleteError.value = null
        }
    }
}

/** Index of the timeline title in the Today list, after the sections that are shown above it. */
internal fun timelineIndex(
    rhythmShown: Boolean,
    importing: Boolean,
    pendingCount: Int,
    settingsOpen: MutableState<Boolean>,
    hasKey: State<Boolean>,
): Int {
    // head, checklist and the digest row are always there.
    var i = 3
    if (importing) i++
    if (settingsOpen.value || !hasKey.value) i++
    if (pendingCount > 0) i++
    if (rhythmShown) i++
    return i
}

internal fun setDigestElapsed(state: MutableLongState, now: Long) {
    state.longValue = now
}

internal fun setStageElapsed(state: MutableLongState, now: Long) {
    state.longValue = now
}

/**
 * Groups the day's timeline by part of day, newest first: events, skill cards and imports (with
 * the events each import produced).
 */
internal fun timelineGroups(
    events: List<MemoryEvent>,
    cards: List<SkillCard>,
    imports: List<ImportRecord>,
    allEvents: List<MemoryEvent>,
): List<Pair<String, List<TimelineEntry>>> {
    val entries = events.map { TimelineEntry.Event(it) } + cards.map { TimelineEntry.Card(it) } +
        imports.map { r -> TimelineEntry.Import(r, allEvents.filter { it.startAt < r.endAt && it.endAt > r.startAt }) }
    return entries.sortedByDescending { it.at }.groupBy { partOfDay(it.at) }.toList()
}

@Composable
private fun EmptyNotice(text: String) {
    Text(text, style = RsType.subhead, color = Rs.colors.textTertiary, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 20.dp))
}

/** Title, date, 导入录音 (the system's picker for audio files) and the listening state, which opens the listen sheet. */
@Composable
private fun TodayHeader(today: LocalDate, onListen: () -> Unit) {
    val c = Rs.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { importAndReport(uris, context) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("今天", style = RsType.largeTitle, color = c.text)
            Text(fullDate(today), style = RsType.caption, color = c.textTertiary)
        }
        if (AppGraph.isImporterReady) {
            Text(
                "导入录音", style = RsType.subhead, color = c.accent,
                modifier = Modifier.springClick { pick.launch(arrayOf("audio/*")) }.padding(horizontal = 10.dp, vertical = 7.dp),
            )
        }
        if (AppGraph.isReady) {
            val status by AppGraph.capture.status.collectAsState()
            Text(
                when (status.state) {
                    app.garvimex.capture.CaptureState.Paused -> "已暂停"
                    app.garvimex.capture.CaptureState.Stopped, app.garvimex.capture.CaptureState.NoPermission -> "没在聆听"
                    else -> "正在聆听"
                },
                style = RsType.subhead.copy(fontWeight = FontWeight.Medium),
                color = c.accent,
                modifier = Modifier.clip(CircleShape).background(c.accentSoft).springClick(onListen)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** What the digest is doing, and "现在整理" to run it now. */
@Composable
private fun DigestRow(memory: MemoryRepository, hasKey: Boolean, settingsOpen: MutableState<Boolean>) {
    val c = Rs.colors
    val state by memory.state.collectAsState()
    val progress: DigestProgress? = if (AppGraph.isDigestProgressReady) AppGraph.digestProgress.collectAsState().value else null
    val elapsed = remember { mutableLongStateOf(0L) }
    if (state.running) LaunchedEffect(Unit) { digestElapsedTextFrameLoop(elapsed) }
    // Read so the running detail ticks with the frame loop.
    elapsed.longValue
    RsCard(padding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    when {
                        state.running -> progress?.detail(System.currentTimeMillis()) ?: "正在整理…"
                        state.pendingLines > 0 -> "${state.pendingLines} 句原话待整理"
                        else -> "说过的话都整理好了"
                    },
                    style = RsType.body, color = c.text, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                val last = state.lastError ?: state.lastRunAt?.let { "上次整理 ${formatClock(it)}" }
                last?.let { Text(it, style = RsType.caption, color = if (state.lastError != null) c.warning else c.textTertiary) }
            }
            Spacer(Modifier.width(10.dp))
            if (hasKey) {
                ActionButton("现在整理", ActionKind.Primary, enabled = !state.running) { memory.runNow() }
            } else {
                Text(
                    if (settingsOpen.value) "收起" else "设置整理模型", style = RsType.subhead, color = c.accent,
                    modifier = Modifier.springClick { settingsOpen.value = !settingsOpen.value }.padding(6.dp),
                )
            }
        }
    }
}
