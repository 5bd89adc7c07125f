/*
 * Builds the items area: a segmented bar switching between to-dos, the day diary, starred events,
 * skill cards, daily reviews and things. Each page reads its flows from an AppGraph service only
 * after checking that service's ready flag. The to-do page is a pager of tabs fed by TABS, with a
 * floating button that turns typed or spoken words into drafts through the manual to-do service
 * and shows them for editing before they are added. Item, event, card and review sheets are driven
 * by nullable opened states that row taps set and dismissals clear. A deep link pair picks the
 * page and, for the diary and reviews, the date.
 */
package app.garvimex.ui.items

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.garvimex.AppGraph
import app.garvimex.digest.ItemOrigin
import app.garvimex.digest.ItemStatus
import app.garvimex.digest.MemoryEvent
import app.garvimex.digest.MemoryItem
import app.garvimex.digest.MemoryRepository
import app.garvimex.recurrence.OccurrenceState
import app.garvimex.recurrence.RecurrenceOccurrence
import app.garvimex.review.DailyReview
import app.garvimex.skills.SkillCard
import app.garvimex.transcribe.TranscriptLine
import app.garvimex.ui.review.ReviewRow
import app.garvimex.ui.review.ReviewSheet
import app.garvimex.ui.scan.ScanSheet
import app.garvimex.ui.skills.MakeCardSheet
import app.garvimex.ui.skills.Segments
import app.garvimex.ui.skills.SkillCardRow
import app.garvimex.ui.skills.SkillCardSheet
import app.garvimex.ui.theme.Rs
import app.garvimex.ui.theme.RsType
import app.garvimex.ui.things.ThingsTab
import app.garvimex.ui.today.AcceptMemoryItem
import app.garvimex.ui.today.EventSheet
import app.garvimex.ui.today.IgnoreMemoryItem
import app.garvimex.ui.today.PendingCard
import app.garvimex.ui.today.SwipeEvent
import app.garvimex.ui.today.TimelineFilter
import app.garvimex.ui.today.deleteEventWithFeedback
import app.garvimex.ui.verify.ActionButton
import app.garvimex.ui.verify.ActionKind
import app.garvimex.ui.verify.RsCard
import app.garvimex.ui.verify.RsSheet
import app.garvimex.ui.verify.SheetInput
import app.garvimex.ui.verify.formatUpcoming
import app.garvimex.ui.verify.springClick
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * The order of these labels is the page index that the when in ItemsScreens switches on.
 */
private val PAGES = listOf("待办", "日记", "重点", "卡片", "回顾", "物品")
/**
 * Deep link keys in the same order as PAGES; a key not in the list gives -1, which ItemsScreens
 * clamps to the to-do page.
 */
private val OPENS = listOf("todos", "day", "", "card", "review", "things")

/** What each list tab of the to-dos shows and how it orders it. */
private val TABS = mapOf(
    TodoTab.Ongoing to Tab(TodoTab.Ongoing.title, Grouping.Manual) { it.ongoing() },
    TodoTab.Pending to Tab(TodoTab.Pending.title, Grouping.Mentioned) { it.pendingItems() },
    TodoTab.Done to Tab(TodoTab.Done.title, Grouping.Done) { it.doneItems(LocalDate.now().minusDays(30)) },
)

/** Where the add button is in a voice note. */
internal enum class Phase { Idle, Listening, Recognizing, Drafting }

/** What [awaitUpOrCancel] returns when the pointer was cancelled rather than lifted. */
internal object CANCELLED

/**
 * Used by the add flow to report an empty draft or a failed one.
 */
internal fun showToast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Drafts [text] into to-dos in [scope]; the phase shows the wait and goes back to Idle after. */
internal fun showDraft(
    scope: CoroutineScope,
    phase: MutableState<Phase>,
    process: suspend (String, Boolean) -> Unit,
    text: String,
    fromVoice: Boolean,
) {
    // Set before the launch so the waiting text shows at once and further taps and holds are
    // refused while drafting.
    phase.value = Phase.Drafting
    scope.launch {
        try {
            process(text, fromVoice)
        } finally {
            // Runs on success, failure or cancellation, so the add button is freed again in each
            // case.
            phase.value = Phase.Idle
        }
    }
}

/** Corners of one row in a card of rows: only the first rounds its top and the last its bottom. */
internal fun segmentShape(first: Boolean, last: Boolean): Shape {
    // A single row is both first and last, so all four corners round; a middle row is square.
    val top = if (first) 18.dp else 0.dp
    val bottom = if (last) 18.dp else 0.dp
    return RoundedCornerShape(topStart = top, topEnd = top, bottomEnd = bottom, bottomStart = bottom)
}

/** What the day diary tells about the day's review: material, window, progress and last note. */
data class ReviewInfo(
    val hasMaterial: Boolean,
    val window: String,
    val stage: String? = null,
    val note: String? = null,
    val soft: Boolean? = null,
)

/** The round done mark; it only takes taps when [enabled]. */
@Composable
private fun DoneCircle(done: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = Rs.colors
    /**
     * Done fills with the accent colour, an enabled undone circle shows the background colour and
     * a disabled one is transparent; only enabled circles get the click and content description.
     */
    Box(
        Modifier.size(22.dp).clip(CircleShape)
            .background(if (done) c.accent else if (enabled) c.background else Color.Transparent)
            .then(if (enabled) Modifier.springClick(onClick).semantics { contentDescription = if (done) "取消完成" else "完成" } else Modifier),
        contentAlignment = Alignment.Center,
    ) { if (done) Text("✓", color = Color.White, style = RsType.caption) }
}

/**
 * One to-do: the done circle (only when [isActive]), the text with when and who, and the bell for
 * a strong reminder when [onBell] is given.
 */
@Composable
fun ItemRow(
    item: MemoryItem,
    isActive: Boolean,
    onToggle: () -> Unit,
    onBell: ((Boolean) -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = Rs.colors
    // Done is the only status drawn struck through and dimmed, and the only one that hides the
    // bell.
    val done = item.status == ItemStatus.Done
    Row(
        Modifier.fillMaxWidth().springClick(onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DoneCircle(done, isActive, onToggle)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.content, style = RsType.body, color = if (done) c.textTertiary else c.text,
                textDecoration = if (done) TextDecoration.LineThrough else null,
            )
            // The default 待办 category is left out, a formatted dueAt wins over the free text
            // dueText, and null parts drop, so an item with none of them gets no meta line.
            val meta = listOfNotNull(
                item.category.takeIf { it != "待办" },
                item.dueAt?.let { formatUpcoming(it) } ?: item.dueText,
                item.who,
            )
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = RsType.caption, color = c.textTertiary)
        }
        // The bell needs both a handler and an item not yet done.
        if (onBell != null && !done) BellButton(item.strongReminder, onBell)
    }
}

/**
 * 事项：待办（本周常规、一次性待办、待确认、已完成）、日记、重点、卡片、回顾和物品。
 */
@Composable
fun ItemsScreens(bottomPadding: Dp, open: Pair<String, LocalDate?>? = null, card: Long? = null) {
    val c = Rs.colors
    // AppGraph.memory is read right after, so nothing else composes until memory is ready.
    if (!AppGraph.isMemoryReady) {
        Box(Modifier.fillMaxSize().background(c.background)) { Empty("整理还没准备好") }
        return
    }
    val memory = AppGraph.memory
    // rememberSaveable keeps the chosen page across configuration changes.
    var page by rememberSaveable { mutableIntStateOf(0) }
    // A notification's deep link (open=todos|day|card|review|things) shows its page; a card link also opens that card.
    LaunchedEffect(open) { open?.let { page = OPENS.indexOf(it.first).coerceAtLeast(0) } }
    Column(Modifier.fillMaxSize().background(c.background)) {
        Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)) {
            Segments(PAGES, page) { page = it }
        }
        Box(Modifier.weight(1f)) {
            // Indexes match PAGES; index 5 and anything beyond fall to the things page.
            when (page) {
                0 -> TodoPages(memory, bottomPadding)
                1 -> DiaryPage(memory, bottomPadding, open?.second)
                2 -> StarredPage(memory, bottomPadding)
                3 -> CardsPage(bottomPadding, card)
                4 -> ReviewsPage(bottomPadding, open?.second)
                else -> if (AppGraph.isThingsReady) ThingsTab(AppGraph.things, { memory.runNow() }, bottomPadding) else Empty("物品还没准备好")
            }
        }
    }
}

/**
 * The to-do tabs as a pager under a row of chips, with the add button drawn over them and the edit
 * and reminder sheets composed after.
 */
@Composable
private fun TodoPages(memory: MemoryRepository, bottomPadding: Dp) {
    val scope = rememberCoroutineScope()
    val pager = rememberPagerState(initialPage = TodoTab.Ongoing.ordinal) { TodoTab.entries.size }
    val opened = remember { mutableStateOf<MemoryItem?>(null) }
    val strongFor = remember { mutableStateOf<MemoryItem?>(null) }
    var reminders by remember { mutableStateOf(false) }
    // Toggling sends a done item back to Accepted, whatever status it had before it was done.
    val toggle: (MemoryItem) -> Unit = remember(memory) {
        { memory.setItemStatus(it.id, if (it.status == ItemStatus.Done) ItemStatus.Accepted else ItemStatus.Done) }
    }
    // A strong reminder needs a time, so an item without one opens its editor first.
    val bell: (MemoryItem, Boolean) -> Unit = remember(memory) {
        { item, on -> if (on && item.dueAt == null) strongFor.value = item else memory.setStrongReminder(item.id, on) }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip tap scrolls the pager in a coroutine; the highlight follows currentPage,
                // so a swipe moves it too.
                TodoTab.entries.forEachIndexed { i, t ->
                    Choice(t.title, pager.currentPage == i) { scope.launch { TodoPagerScrollAction(pager, i)() } }
                }
            }
            HorizontalPager(pager, Modifier.weight(1f)) { p ->
                val tab = TodoTab.entries[p]
                // Week is handled before the lookup because TABS has no entry for it, and getValue
                // throws for a missing tab.
                if (tab == TodoTab.Week) WeekRoutine(bottomPadding)
                else ItemList(TABS.getValue(tab), memory, toggle, bell, opened, bottomPadding) { reminders = true }
            }
        }
        // Drawn last in the Box so the add button sits above the lists.
        AddHost(bottomPadding)
    }
    opened.value?.let { EditItemSheet(it, memory) { opened.value = null } }
    // Reached from the bell for an item with no dueAt; setStrongReminder is not called on this
    // path, only the editor with strongOn is shown.
    strongFor.value?.let { EditItemSheet(it, memory, strongOn = true) { strongFor.value = null } }
    // Set by the 约定提醒 link in the Ongoing list header.
    if (reminders) ReminderSheet(memory) { reminders = false }
}

/**
 * One list tab: loads its items from the tab's source and lays them out by its grouping.
 */
@Composable
private fun ItemList(
    tab: Tab,
    memory: MemoryRepository,
    toggle: (MemoryItem) -> Unit,
    bell: (MemoryItem, Boolean) -> Unit,
    opened: MutableState<MemoryItem?>,
    bottomPadding: Dp,
    onReminders: () -> Unit,
) {
    val c = Rs.colors
    // One flow per tab is kept; loaded stays null until the first emission, which lets the empty
    // notes below tell loading from truly empty.
    val loaded by remember(tab) { tab.source(memory) }.collectAsState(initial = null)
    val list = loaded.orEmpty()
    // The extra bottom padding lets the last row scroll clear of the floating add button.
    val padding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding + 96.dp)
    when (tab.grouping) {
        Grouping.Manual -> {
            // order holds the rows the LazyColumn draws and is what the reorder callback and each
            // row are given.
            val order = remember { mutableStateOf(list) }
            // Each new list replaces the drawn order, sorted by sortOrder with null last;
            // sortedWith is stable, so ties keep the source order.
            LaunchedEffect(list) { order.value = list.sortedWith(compareBy(nullsLast()) { it.sortOrder }) }
            val listState = rememberLazyListState()
            val reorder = rememberReorderableLazyListState(listState, onMove = ReorderTodoItems(order))
            val haptic = LocalHapticFeedback.current
            // Remembered per repository so the swipe handler is not rebuilt on every
            // recomposition.
            val swipe = remember(memory) { RowSwipe({ it.content }, toggle) { memory.deleteItem(it.id) } }
            LazyColumn(state = listState, contentPadding = padding) {
                item("tools") {
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The count is of the loaded list, not the drawn order.
                        Text("${tab.name} ${list.size}", style = RsType.headline, color = c.text, modifier = Modifier.weight(1f))
                        Text("约定提醒", style = RsType.subhead, color = c.accent, modifier = Modifier.springClick(onReminders).padding(6.dp))
                    }
                }
                // The reorder hint only shows when there are at least two rows to move.
                if (list.size > 1) item("hint", content = ComposableSingletonsItemsScreensKt.reorderHint)
                // Shown only after the first load, so an empty list while loading draws nothing.
                if (loaded != null && list.isEmpty()) item("empty") { Empty("没有一次性待办，点右下角的＋记一条") }
                val rows = order.value
                items(rows.size, key = TodoItemKeyAt({ it.id }, rows), contentType = TodoItemContentTypeAt({ "todo" }, rows)) { i ->
                    TodoReorderableItem(rows, reorder, c, haptic, memory, order, swipe, toggle, bell, opened).invoke(this, i)
                }
            }
        }
        // Pending items render as cards; accepting or ignoring goes straight to the repository,
        // and a tap opens the editor.
        Grouping.Mentioned -> LazyColumn(contentPadding = padding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (loaded != null && list.isEmpty()) item("empty") { Empty("没有要确认的事") }
            items(list.size, key = { list[it].id }) { i ->
                val item = list[i]
                PendingCard(
                    item, Modifier.fillMaxWidth(), onTap = { opened.value = item },
                    onReply = AcceptMemoryItem(memory, item), onRemove = IgnoreMemoryItem(memory, item),
                )
            }
        }
        Grouping.Due, Grouping.Done -> {
            // Due tabs sort with DueAtComparator; Done sorts newest first by doneAt, then
            // statusChangedAt, then at, so an item lacking the first two is placed by at.
            val sorted = if (tab.grouping == Grouping.Due) list.sortedWith(DueAtComparator)
            else list.sortedByDescending { it.doneAt ?: it.statusChangedAt ?: it.at }
            LazyColumn(contentPadding = padding) {
                if (loaded != null && sorted.isEmpty()) item("empty") { Empty("这里还是空的") }
                items(sorted.size, key = { sorted[it].id }) { i ->
                    val item = sorted[i]
                    // Each row is clipped by its position so consecutive rows read as one card.
                    Box(Modifier.clip(segmentShape(i == 0, i == sorted.lastIndex)).background(c.card)) {
                        // No onBell is passed, so these tabs never show the bell, though the done
                        // circle stays usable.
                        ItemRow(item, isActive = true, onToggle = { toggle(item) }, onClick = { opened.value = item })
                    }
                }
            }
        }
    }
}

/** This week's routines from the recurring rules; tick one done or skip it. */
@Composable
private fun WeekRoutine(bottomPadding: Dp) {
    val c = Rs.colors
    // AppGraph.recurrence is read right after, so the tab shows only a note until recurrence is
    // ready.
    if (!AppGraph.isRecurrenceReady) {
        Empty("往复任务还没准备好")
        return
    }
    val repo = AppGraph.recurrence
    // null until the first emission, which keeps the empty note hidden while loading.
    val week by remember(repo) { repo.week() }.collectAsState(initial = null)
    var manage by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = bottomPadding + 96.dp)) {
        item("tools") {
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(TodoTab.Week.title, style = RsType.headline, color = c.text, modifier = Modifier.weight(1f))
                Text("管理规则", style = RsType.subhead, color = c.accent, modifier = Modifier.springClick { manage = true }.padding(6.dp))
            }
        }
        val list = week.orEmpty()
        if (week != null && list.isEmpty()) item("empty", content = ComposableSingletonsItemsScreensKt.recurringEmpty)
        // groupBy keeps first-seen order, so days appear in the order the repository emits them;
        // each date string is the item key.
        list.groupBy { it.date }.forEach { (date, day) ->
            item(date.toString()) {
                Column(Modifier.padding(bottom = 12.dp)) {
                    // ofPattern uses the default locale, so the weekday name follows the device
                    // language.
                    Text(date.format(DateTimeFormatter.ofPattern("M月d日 EEEE")), style = RsType.caption, color = c.textTertiary, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
                    RsCard(padding = PaddingValues(vertical = 2.dp)) { day.forEach { OccurrenceRow(it) } }
                }
            }
        }
    }
    // Rule management opens over this tab and closes through its callback.
    if (manage) RecurrenceSheets(repo) { manage = false }
}

@Composable
private fun OccurrenceRow(o: RecurrenceOccurrence) {
    val c = Rs.colors
    val repo = AppGraph.recurrence
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        val done = o.state == OccurrenceState.Done
        // Tapping a done occurrence clears its state to null rather than setting another state;
        // skip below works the same way.
        DoneCircle(done, true) { repo.setOccurrence(o.ruleId, o.date, if (done) null else OccurrenceState.Done) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Dimming follows isFinished, which is separate from the done or skipped state.
            Text(o.title, style = RsType.body, color = if (o.isFinished) c.textTertiary else c.text)
            // Hour and minute are padded to two digits, so 9:05 shows 09:05, followed by the note
            // when there is one.
            Text("%02d:%02d".format(o.time.hour, o.time.minute) + (o.note?.let { " · $it" } ?: ""), style = RsType.caption, color = c.textTertiary)
        }
        val skipped = o.state == OccurrenceState.Skipped
        Text(
            if (skipped) "已跳过" else "跳过", style = RsType.caption, color = if (skipped) c.textTertiary else c.accent,
            modifier = Modifier.springClick { repo.setOccurrence(o.ruleId, o.date, if (skipped) null else OccurrenceState.Skipped) }.padding(6.dp),
        )
    }
}

/** One day's diary: the day strip, then review, cards, timeline, to-dos, notes and raw lines. */
@Composable
private fun DiaryPage(memory: MemoryRepository, bottomPadding: Dp, openDate: LocalDate?) {
    val c = Rs.colors
    // Starts at today and is not saved, so it returns to today when the page is recreated.
    var date by remember { mutableStateOf(LocalDate.now()) }
    // A deep link date replaces the shown day each time a new date arrives.
    LaunchedEffect(openDate) { openDate?.let { date = it } }
    val context = LocalContext.current
    val events by remember(date) { memory.events(date) }.collectAsState(initial = null)
    val day by remember(date) { memory.dayItems(date) }.collectAsState(initial = null)
    // Keyed on date; clearing first stops the previous day's lines from showing while the new
    // day's flow starts, and without transcripts the list stays empty.
    val lines by produceState(emptyList<TranscriptLine>(), date) {
        value = emptyList()
        if (AppGraph.isTranscribeReady) AppGraph.transcripts.day(date).collect { value = dayLines(it) }
    }
    // Without skills or review ready, constant flows stand in so the diary still composes.
    val cards by remember(date) { if (AppGraph.isSkillsReady) AppGraph.skills.cards(date) else flowOf(emptyList()) }
        .collectAsState(initial = emptyList())
    val review by remember(date) { if (AppGraph.isReviewReady) AppGraph.review.daily(date) else flowOf(null) }
        .collectAsState(initial = null)
    val reviewInfo = if (AppGraph.isReviewReady) rememberReviewInfo(date) else null
    // The && short-circuits, so review.state is only collected when review is ready.
    val generating = AppGraph.isReviewReady && AppGraph.review.state.collectAsState().value.generating
    // linesOpen and filter are keyed on date and reset on a new day; the order toggle and opened
    // sheets carry over.
    var linesOpen by remember(date) { mutableStateOf(false) }
    var newestFirst by remember { mutableStateOf(true) }
    var filter by remember(date) { mutableStateOf<TimelineFilter>(TimelineFilter.All) }
    var openedEvent by remember { mutableStateOf<MemoryEvent?>(null) }
    var openedItem by remember { mutableStateOf<MemoryItem?>(null) }
    var openedCard by remember { mutableStateOf<SkillCard?>(null) }
    var openedReview by remember { mutableStateOf<DailyReview?>(null) }
    var makeCard by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp)) {
        item("strip") {
            Column(Modifier.padding(bottom = 12.dp)) {
                DatePickerStrip(memory, date) { date = it }
                // The export link, and so the export sheet below, only appear when the diary
                // service is ready.
                if (AppGraph.isDiaryReady) {
                    Text(
                        "导出日记", style = RsType.subhead.copy(fontWeight = FontWeight.Medium), color = c.accent,
                        modifier = Modifier.align(Alignment.End).springClick { exporting = true }.padding(8.dp),
                    )
                }
            }
        }
        // Marking done here flips Done and Accepted the same way as the to-do toggle.
        dayDiary(
            date = date, review = review, events = events, day = day, lines = lines,
            linesOpen = linesOpen, onToggleLines = { linesOpen = !linesOpen },
            onOpenReview = { openedReview = review },
            onOpenEvent = { openedEvent = it }, onOpenItem = { openedItem = it },
            onToggleDone = { memory.setItemStatus(it.id, if (it.status == ItemStatus.Done) ItemStatus.Accepted else ItemStatus.Done) },
            onGenerate = if (AppGraph.isReviewReady) ({ AppGraph.review.generateNow(date) }) else null,
            generating = generating, reviewInfo = reviewInfo,
            newestFirst = newestFirst, onToggleOrder = { newestFirst = !newestFirst },
            cards = cards, onOpenCard = { openedCard = it },
            onMakeCard = if (AppGraph.isSkillsReady) ({ makeCard = true }) else null,
            onStar = { memory.setStarred(it.id, !it.starred) },
            onDelete = { deleteEventWithFeedback(memory, it.id, context) },
            filter = filter, onFilter = { filter = it },
        )
    }
    openedEvent?.let { EventSheet(it, memory) { openedEvent = null } }
    openedItem?.let { EditItemSheet(it, memory) { openedItem = null } }
    // The card sheet gets AppGraph.skills, which is safe to read here only because cards come from
    // an empty flow when skills are not ready.
    openedCard?.let { card -> SkillCardSheet(card, AppGraph.skills) { openedCard = null } }
    openedReview?.let { ReviewSheet(it) { openedReview = null } }
    if (makeCard) MakeCardSheet(date, AppGraph.skills) { makeCard = false }
    // exporting can only be set by the export link, which is shown only when the diary is ready.
    if (exporting) DiaryExportSheet(AppGraph.diary, date) { exporting = false }
}

@Composable
private fun rememberReviewInfo(date: LocalDate): ReviewInfo? {
    val repo = AppGraph.review
    val state by repo.state.collectAsState()
    val hasMaterial by remember(date) { repo.hasMaterial(date) }.collectAsState(initial = null)
    val material = hasMaterial ?: return null
    // An error counts for this day when it carries no date or carries this date, so one day's
    // failure is not shown on another.
    val failed = state.lastError?.takeIf { state.lastErrorDate == null || state.lastErrorDate == date }
    return ReviewInfo(material, repo.windowText(date), state.stage, failed, soft = false)
}

/** The events marked 重点, newest first; swipe to unmark or delete. */
@Composable
private fun StarredPage(memory: MemoryRepository, bottomPadding: Dp) {
    val c = Rs.colors
    val context = LocalContext.current
    // Remembered per repository; null until the first emission so the empty note waits for a real
    // result.
    val events by remember(memory) { memory.starredEvents() }.collectAsState(initial = null)
    var opened by remember { mutableStateOf<MemoryEvent?>(null) }
    val list = events.orEmpty()
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp)) {
        if (events != null && list.isEmpty()) item("empty", content = ComposableSingletonsItemsScreensKt.starredEmpty)
        items(list.size, key = { list[it].id }) { i ->
            val ev = list[i]
            Box(Modifier.clip(segmentShape(i == 0, i == list.lastIndex)).background(c.card)) {
                // Starring toggles the current flag, so on this page a swipe unmarks the event and
                // it leaves the list on the next emission.
                SwipeEvent(ev, onStar = { memory.setStarred(ev.id, !ev.starred) }, onDelete = { deleteEventWithFeedback(memory, ev.id, context) }) { opened = ev }
            }
        }
    }
    opened?.let { EventSheet(it, memory) { opened = null } }
}

/** Skill cards by skill: pick a skill, see its cards. */
@Composable
private fun CardsPage(bottomPadding: Dp, openId: Long?) {
    val c = Rs.colors
    // AppGraph.skills is read right after, so the page shows only a note until skills are ready.
    if (!AppGraph.isSkillsReady) {
        Empty("技能还没准备好")
        return
    }
    val repo = AppGraph.skills
    val withCards by remember(repo) { repo.skillsWithCards }.collectAsState(initial = null)
    val skills by repo.skills.collectAsState()
    var picked by remember { mutableStateOf<String?>(null) }
    // Without a pick, the first skill that has cards is shown; it stays null while loading or when
    // no skill has cards.
    val skillId = picked ?: withCards?.firstOrNull()
    // With no skill there is an empty flow, so the list below draws only the chips.
    val cards by remember(skillId) { skillId?.let { repo.cardsOf(it) } ?: flowOf(emptyList()) }.collectAsState(initial = emptyList())
    var opened by remember { mutableStateOf<SkillCard?>(null) }
    // A card link loads the card once, then selects its skill and opens it; a missing card leaves
    // the page unchanged.
    LaunchedEffect(openId) { openId?.let { repo.card(it).first() }?.let { picked = it.skillId; opened = it } }
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp)) {
        if (withCards != null && withCards.orEmpty().isEmpty()) item("empty", content = ComposableSingletonsItemsScreensKt.cardsEmpty)
        item("skills") {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                withCards.orEmpty().forEach { id ->
                    Choice(skills.firstOrNull { it.id == id }?.name ?: id, id == skillId) { picked = id }
                }
            }
        }
        items(cards.size, key = { cards[it].id }) { i ->
            Box(Modifier.clip(segmentShape(i == 0, i == cards.lastIndex)).background(c.card)) {
                SkillCardRow(cards[i], Modifier.springClick { opened = cards[i] })
            }
        }
        item("end", content = ComposableSingletonsItemsScreensKt.endSpacer)
    }
    opened?.let { SkillCardSheet(it, repo) { opened = null } }
}

/** The daily reviews, newest first. */
@Composable
private fun ReviewsPage(bottomPadding: Dp, openDate: LocalDate?) {
    // AppGraph.review is read right after, so the page shows only a note until review is ready.
    if (!AppGraph.isReviewReady) {
        Empty("回顾还没准备好")
        return
    }
    val reviews by remember { AppGraph.review.recent() }.collectAsState(initial = null)
    var opened by remember { mutableStateOf<DailyReview?>(null) }
    val list = reviews.orEmpty()
    // Keyed also on reviews == null so it runs again when the first list arrives; before that the
    // list is empty and no date matches.
    LaunchedEffect(openDate, reviews == null) { list.firstOrNull { it.date == openDate }?.let { opened = it } }
    LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = bottomPadding + 24.dp)) {
        if (reviews != null && list.isEmpty()) item("empty", content = ComposableSingletonsItemsScreensKt.reviewsEmpty)
        // Reviews are keyed by date, so at most one row per day is expected.
        items(list.size, key = { list[it].date.toString() }) { i -> ReviewRow(list[i]) { opened = list[i] } }
        item("end", content = ComposableSingletonsItemsScreensKt.endSpacer)
    }
    opened?.let { ReviewSheet(it) { opened = null } }
}

/**
 * The add button of the to-dos: a tap opens the typing sheet, a hold records a voice note
 * (slide up to cancel); either way the words are drafted into to-dos to check before adding.
 */
@Composable
private fun AddHost(bottomPadding: Dp) {
    // Without manual to-dos the button is not drawn at all.
    if (!AppGraph.isManualTodosReady) return
    val c = Rs.colors
    val manual = AppGraph.manualTodos
    // A null voice service leaves taps working but makes holds refuse to start.
    val voice = if (AppGraph.isTodoVoiceReady) AppGraph.todoVoice else null
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val words = remember {
        AddWords("待办", "addHoldHint", "记一条待办", "写下要做的事，时间和人会自动认出来", "比如：明天下午三点和王总开会", "整理")
    }
    val phase = remember { mutableStateOf(Phase.Idle) }
    // Holds the job that starts recording, passed to finishVoice with the phase when the hold
    // ends.
    val startJob = remember { mutableStateOf<Job?>(null) }
    var cancelMode by remember { mutableStateOf(false) }
    var typing by remember { mutableStateOf(false) }
    var scanning by rememberSaveable { mutableStateOf(false) }
    var drafts by remember { mutableStateOf<Triple<List<DraftState>, String, Boolean>?>(null) }
    // Drafts the text: an empty result and a failure each show a toast; otherwise the drafts are
    // stored with the source text and whether it came from voice, which opens the draft sheet.
    val process: suspend (String, Boolean) -> Unit = { text, fromVoice ->
        runCatching { manual.draft(text) }
            .onSuccess { d ->
                if (d.drafts.isEmpty()) showToast(context, "没认出要记的${words.noun}")
                else drafts = Triple(d.drafts.map { DraftState(it) }, text, fromVoice)
            }
            .onFailure { showToast(context, "整理没成功：${it.message ?: "未知原因"}") }
    }
    Box(Modifier.fillMaxSize().padding(end = 20.dp, bottom = bottomPadding + 20.dp), contentAlignment = Alignment.BottomEnd) {
        Column(horizontalAlignment = Alignment.End) {
            // The hint shows only while listening or drafting; cancelMode switches it to the
            // release-to-cancel wording.
            if (phase.value != Phase.Idle) {
                Text(
                    when {
                        phase.value == Phase.Listening && cancelMode -> "松开取消"
                        phase.value == Phase.Listening -> "在听…上滑取消"
                        else -> "正在整理…"
                    },
                    style = RsType.caption, color = c.textSecondary, modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(if (cancelMode) c.critical else c.accent)
                    .semantics { contentDescription = "记一条${words.noun}" }
                    .pointerInput(voice) {
                        // Converted once per handler start and passed to handlePress as the drag
                        // distance; onDrag reports whether it has been passed, which also turns
                        // the button red.
                        val cancelPx = 120.dp.toPx()
                        awaitEachGesture {
                            handlePress(
                                onTap = { if (phase.value == Phase.Idle) typing = true },
                                onHoldStart = {
                                    val v = voice
                                    if (v == null || phase.value != Phase.Idle) false
                                    else {
                                        // Set before the launch so a second hold sees a non-idle
                                        // phase and is refused.
                                        phase.value = Phase.Listening
                                        startJob.value = scope.launch { startVoice(v, phase, context) }
                                        // Returning true tells handlePress the hold was taken; the
                                        // false branch covers a missing voice service or a note
                                        // already in progress.
                                        true
                                    }
                                },
                                cancelPx = cancelPx,
                                onDrag = { cancelMode = it },
                                onHoldEnd = { cancelled ->
                                    cancelMode = false
                                    voice?.let { v -> scope.launch { finishVoice(cancelled, v, startJob, phase, scope, process, context) } }
                                },
                            )
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Text("＋", color = Color.White, style = RsType.title) }
        }
    }
    // Opening the scan closes the typing sheet first so the two sheets do not stack.
    val onScan = if (AppGraph.isScanReady) ({ typing = false; scanning = true }) else null
    if (typing) TypeSheet(words, { typing = false }, onScan) { text ->
        typing = false
        // The typing sheet closes before drafting starts, so the waiting text shows on the page.
        showDraft(scope, phase, process, text, false)
    }
    if (scanning) ScanSheet(AppGraph.scan) { scanning = false }
    drafts?.let { (states, source, fromVoice) ->
        DraftSheet(states, { drafts = null }) {
            // Blank drafts are dropped at add time; the origin follows fromVoice, and the original
            // text goes along as the source.
            manual.add(states.map { it.toDraft() }.filter { it.content.isNotBlank() }, if (fromVoice) ItemOrigin.Voice else ItemOrigin.Typed, source)
            // Cleared after adding so the sheet closes; dismissing without adding also clears it
            // and discards the drafts.
            drafts = null
        }
    }
}

@Composable
private fun TypeSheet(words: AddWords, onDismiss: () -> Unit, onScan: (() -> Unit)?, onSubmit: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    RsSheet(words.typeTitle, words.typeSubtitle, onDismiss) {
        SheetInput(text, words.typeExample, wrap = true) { text = it }
        // The text is trimmed before submitting, and the button stays disabled while it is blank.
        ActionButton(words.typeButton, ActionKind.Primary, enabled = text.isNotBlank()) { onSubmit(text.trim()) }
        // A paper note, whiteboard or screenshot goes through the scan sheet instead.
        onScan?.let { ActionButton("扫描图片", ActionKind.Secondary, onClick = it) }
    }
}

/** Checks the drafted to-dos: each can be edited before all are added. */
@Composable
private fun DraftSheet(states: List<DraftState>, onDismiss: () -> Unit, onAdd: () -> Unit) {
    val c = Rs.colors
    RsSheet("记下这些？", "可以先改一改再加入", onDismiss) {
        states.forEachIndexed { i, d ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.separator))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only these three categories are offered; tapping one writes it straight into the
                // draft's state.
                listOf("待办", "约定", "备忘").forEach { cat -> Choice(cat, d.category == cat) { d.category = cat } }
            }
            SheetInput(d.content, "要做的事", wrap = true) { d.content = it }
            SheetInput(d.who, "和谁（可不填）") { d.who = it }
            DueChoice(d.day, d.time, { d.day = it }, { d.time = it })
            // The strong reminder row only appears once both day and time are set, in line with a
            // strong reminder needing a time.
            if (d.day != null && d.time != null) StrongReminderRow(d.strong) { d.strong = it }
        }
        // The count covers every draft, but the button is enabled while at least one has text.
        ActionButton("加入 ${states.size} 条", ActionKind.Primary, enabled = states.any { it.content.isNotBlank() }, onClick = onAdd)
    }
}
